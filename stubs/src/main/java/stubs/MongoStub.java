package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for the MongoDB server: mongo-java-server with its in-memory backend, on the host and
 * port of spring.data.mongodb.uri (127.0.0.1:27017). Nothing is kept after it stops. It answers
 * the cursor-less aggregate that the program's driver (3.4) sends as a MongoDB 3.4 server does,
 * with the whole result under "result".
 */
public class MongoStub {
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend() {
            @Override
            public Document handleCommand(Channel channel, String database, String command, Document query) {
                if (!"aggregate".equalsIgnoreCase(command) || query.containsKey("cursor")) {
                    return super.handleCommand(channel, database, command, query);
                }
                Document withCursor = new Document(query);
                withCursor.put("cursor", new Document());
                Document cursor = (Document) super.handleCommand(channel, database, command, withCursor).get("cursor");
                Document answer = new Document("result", cursor.get("firstBatch"));
                answer.put("ok", 1.0);
                return answer;
            }
        });
        server.bind("127.0.0.1", port);
        return server;
    }
}
