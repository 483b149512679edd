package stubs;

import static stubs.DataStub.bson;
import static stubs.DataStub.col;
import static stubs.DataStub.now;
import static stubs.DataStub.one;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Stand-in for the message service (port 18107): the routes that the program calls. A system
 * message is stored, unread, in def_sys_message for the user it is sent to.
 */
public class MessageStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/sysMessage/sendMessage", (data, req) -> {
            if (data.getString("user_id") == null || data.getJSONObject("message_content") == null) {
                throw new SiblingStub.Refused("a message needs user_id and message_content");
            }
            ObjectId id = new ObjectId();
            col("def_sys_message").insertOne(new Document("_id", id).append("user_id", data.getString("user_id")).append("type", data.getString("type"))
                    .append("message_content", bson(data.getJSONObject("message_content"))).append("is_read", "N").append("created_date", now()));
            return one("id", id.toHexString());
        });
        return routes;
    }
}
