/*
 * Both routes go through send, which writes one def_coupon document per vip per count and returns
 * their hex ids in order. batchSendCoupon accepts a type's id as id or ct_id and uses a count of 1
 * when none is sent. An unknown type, or one with neither end_date nor valid_days, throws Refused
 * before anything is written.
 */
package stubs;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.or;
import static stubs.DataStub.col;
import static stubs.DataStub.now;
import static stubs.DataStub.one;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Stand-in for the coupon service (port 18105): the routes that the program calls. Each vip sent
 * gets count unused coupons (status 0) of each coupon type sent, written to def_coupon; a coupon is
 * valid from today to the end_date of its def_coupon_type, or for its valid_days.
 */
public class CouponStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/coupon/sendCoupon", (data, req) -> send(data, data.getString("coupon_type_id"), data.getIntValue("count")));
        routes.put("/coupon/batchSendCoupon", (data, req) -> {
            JSONObject info = data.getJSONObject("send_info");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < data.getJSONArray("coupon_type_array").size(); i++) {
                JSONObject type = data.getJSONArray("coupon_type_array").getJSONObject(i);
                String typeId = type.getString("id") != null ? type.getString("id") : type.getString("ct_id");
                ids.addAll(send(info, typeId, type.getString("count") == null ? 1 : type.getIntValue("count")).getJSONArray("list").toJavaList(String.class));
            }
            return one("list", ids);
        });
        return routes;
    }

    /** info: vip_array, user_id, channel_code, remarks, activity_id, corp_code. */
    static JSONObject send(JSONObject info, String typeId, int count) {
        Document type = col("def_coupon_type").find(ObjectId.isValid(typeId) ? or(eq("_id", new ObjectId(typeId)), eq("coupon_type_id", typeId))
                : eq("coupon_type_id", typeId)).first();
        if (type == null || (type.get("end_date") == null && type.get("valid_days") == null)) {
            throw new SiblingStub.Refused("no coupon type " + typeId + " with an end_date or valid_days");
        }
        String today = LocalDate.now().toString();
        String end = type.get("end_date") != null ? type.get("end_date").toString()
                : LocalDate.now().plusDays(Long.parseLong(type.get("valid_days").toString())).toString();
        JSONArray ids = new JSONArray();
        for (Object vipId : info.getJSONArray("vip_array")) {
            for (int i = 0; i < count; i++) {
                ObjectId id = new ObjectId();
                col("def_coupon").insertOne(new Document("_id", id).append("vip_id", vipId.toString()).append("coupon_type_id", typeId)
                        .append("corp_code", info.getString("corp_code") != null ? info.getString("corp_code") : type.getString("corp_code"))
                        .append("status", "0").append("channel_code", info.getString("channel_code")).append("remarks", info.getString("remarks"))
                        .append("activity_id", info.getString("activity_id")).append("begin_date", today).append("end_date", end)
                        .append("creator_id", info.getString("user_id")).append("is_active", "Y").append("created_date", now()));
                ids.add(id.toHexString());
            }
        }
        return one("list", ids);
    }
}
