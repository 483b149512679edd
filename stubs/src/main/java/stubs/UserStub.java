/*
 * Builds the table of routes that answer the user service's calls. Each route is a handler that
 * reads or writes MongoDB collections through DataStub's helpers and either returns a small JSON
 * answer or throws SiblingStub.Refused. The three createByProductID versions share createOrder,
 * which checks the vip and a non-empty orderItem list first and then each product and sku as it
 * reaches that item. adjustStock later finds the stock rows that createOrder writes by order_no,
 * type "order" and sku_id, so an order has to exist before its stock can be updated. getOrderCount
 * counts a vip's orders in total and for each pay_status code 0, 1, 3 and 4.
 */
package stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static stubs.DataStub.bson;
import static stubs.DataStub.col;
import static stubs.DataStub.json;
import static stubs.DataStub.now;
import static stubs.DataStub.one;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Stand-in for the user service (port 18103): the routes that the program calls. Users come from
 * def_user; scheduled jobs are kept in def_job as sent, one a trigger (several triggers of one id:
 * _id is the trigger_id, job_id the id sent); text messages are recorded in log_sms; the
 * mini-program code of a shared product is drawn by the wechat stand-in. Orders are made from the
 * products and quantities sent, priced from def_sku (or def_product), and written to def_order,
 * def_order_detail (a line each) and def_product_stock (a negative stock_num a line, pay_status 0).
 */
public class UserStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/user/info", (data, req) -> {
            Document user = col("def_user").find(eq("user_id", data.getString("user_id"))).first();
            if (user == null) {
                throw new SiblingStub.Refused("no user " + data.getString("user_id"));
            }
            return one("user", json(user));
        });
        routes.put("/job/create", (data, req) -> {
            String id = data.getString("trigger_id");
            if (col("def_job").countDocuments(eq("_id", id)) > 0) {
                throw new SiblingStub.Refused("job " + id + " exists");
            }
            col("def_job").insertOne(bson(data).append("job_id", data.getString("_id")).append("_id", id));
            return one("id", id);
        });
        routes.put("/job/modify", (data, req) -> {
            if (col("def_job").updateOne(eq("_id", data.getString("trigger_id")), Updates.combine(Updates.set("recurrence", bson(data.getJSONObject("recurrence"))),
                    Updates.set("modified_date", now()))).getMatchedCount() == 0) {
                throw new SiblingStub.Refused("no job " + data.getString("trigger_id"));
            }
            return one("id", data.getString("trigger_id"));
        });
        routes.put("/job/remove", (data, req) -> {
            if (col("def_job").deleteOne(eq("_id", data.getString("trigger_id"))).getDeletedCount() == 0) {
                throw new SiblingStub.Refused("no job " + data.getString("trigger_id"));
            }
            return one("id", data.getString("trigger_id"));
        });
        routes.put("/sendSms", (data, req) -> {
            if (data.getString("phone") == null || data.getString("phone").isBlank()) {
                throw new SiblingStub.Refused("no phone");
            }
            ObjectId id = new ObjectId();
            col("log_sms").insertOne(new Document("_id", id).append("phone", data.getString("phone")).append("text", data.getString("text")).append("created_date", now()));
            JSONObject answer = one("id", id.toHexString());
            answer.put("phone", data.getString("phone"));
            return answer;
        });
        routes.put("/share/getMpCode", (data, req) -> {
            JSONObject code = new JSONObject();
            code.put("page", "pages/goods_detail");
            code.put("scene_param", data);
            return WechatStub.miniCode(code, req);
        });
        routes.put("/order/v2/createByProductID", UserStub::createOrder);
        routes.put("/order/v3/createByProductID", UserStub::createOrder);
        routes.put("/order/v4/createByProductID", UserStub::createOrder);
        routes.put("/order/getOrderCount", (data, req) -> {
            JSONObject counts = one("count", col("def_order").countDocuments(eq("order_vip.vip_id", data.getString("vip_id"))));
            String[][] names = {{"0", "unpaid"}, {"1", "paid"}, {"3", "refunded"}, {"4", "canceled"}};
            for (String[] name : names) {
                counts.put(name[1], col("def_order").countDocuments(and(eq("order_vip.vip_id", data.getString("vip_id")), eq("pay_status", name[0]))));
            }
            return counts;
        });
        routes.put("/order/v2/adjustStock", (data, req) -> {
            List<String> skus = new ArrayList<>();
            for (Object line : data.getJSONArray("productList")) {
                skus.add(((JSONObject) JSONObject.toJSON(line)).getString("sku_id"));
            }
            long count = col("def_product_stock").updateMany(and(eq("order_no", data.getString("order_no")), eq("type", "order"), in("sku_id", skus)),
                    Updates.set("pay_status", data.getString("pay_status"))).getModifiedCount();
            return one("count", count);
        });
        return routes;
    }

    /** data: vip_id, orderItem [{product_id, sku_id, num}], and the user, team, activity and sharer of the order. */
    static Object createOrder(JSONObject data, JSONObject req) {
        Document vip = col("def_vip").find(eq("vip_id", data.getString("vip_id"))).first();
        if (vip == null || data.getJSONArray("orderItem") == null || data.getJSONArray("orderItem").isEmpty()) {
            throw new SiblingStub.Refused("an order needs a vip and products");
        }
        ObjectId id = new ObjectId();
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id.toHexString().substring(18);
        String active = data.getString("is_active") == null ? "Y" : data.getString("is_active");
        JSONArray lines = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (Object o : data.getJSONArray("orderItem")) {
            JSONObject item = (JSONObject) JSONObject.toJSON(o);
            Document product = col("def_product").find(eq("product_id", item.getString("product_id"))).first();
            String skuId = item.getString("sku_id");
            Document sku = skuId != null && ObjectId.isValid(skuId) ? col("def_sku").find(eq("_id", new ObjectId(skuId))).first() : null;
            if (product == null || (skuId != null && sku == null)) {
                throw new SiblingStub.Refused("no product " + item.getString("product_id") + " / sku " + skuId);
            }
            int num = item.getInteger("num") != null ? item.getInteger("num") : item.getIntValue("product_num");
            Object price = sku != null && sku.get("price") != null ? sku.get("price") : product.get("product_price");
            BigDecimal amount = new BigDecimal(String.valueOf(price)).multiply(BigDecimal.valueOf(num)).setScale(2, RoundingMode.HALF_UP);
            total = total.add(amount);
            count += num;
            JSONObject line = new JSONObject();
            line.put("product_id", item.getString("product_id"));
            line.put("sku_id", skuId);
            line.put("product_name", product.get("product_name"));
            line.put("product_no", product.get("product_no"));
            line.put("first_image_url", product.get("first_image_url"));
            line.put("team_id", item.getString("team_id") != null ? item.getString("team_id") : data.getString("team_id"));
            line.put("product_num", num);
            line.put("product_price", Double.valueOf(String.valueOf(price)));
            line.put("product_amount", amount.doubleValue());
            lines.add(line);
            col("def_order_detail").insertOne(bson(line).append("order_id", id.toHexString()).append("order_no", orderNo)
                    .append("pay_status", "0").append("is_active", active).append("created_date", now()));
            col("def_product_stock").insertOne(new Document("product_id", line.getString("product_id")).append("sku_id", skuId)
                    .append("order_no", orderNo).append("type", "order").append("stock_num", -num).append("pay_status", "0")
                    .append("trade_type", "online").append("corp_code", vip.getString("corp_code")).append("is_active", "Y").append("created_date", now()));
        }
        JSONObject orderVip = new JSONObject();
        for (String key : new String[] {"vip_id", "vip_name", "vip_phone", "mini_openid", "card_id"}) {
            orderVip.put(key, vip.get(key));
        }
        Document order = new Document("_id", id).append("order_id", id.toHexString()).append("order_no", orderNo)
                .append("user_id", data.getString("user_id")).append("open_id", data.getString("open_id"))
                .append("share_open_id", data.getString("share_open_id")).append("mini_appid", data.getString("mini_appid"))
                .append("corp_code", vip.getString("corp_code")).append("team_id", data.getString("team_id"))
                .append("order_vip", bson(orderVip)).append("productList", DataStub.stored(lines)).append("order_num", String.valueOf(count))
                .append("order_amount", total.doubleValue()).append("order_amount_pay", total.doubleValue()).append("trade_type", "online")
                .append("order_status", "0").append("pay_status", "0").append("pay_info", new Document("pay_status", "0"))
                .append("activity_id", data.getString("activity_id")).append("activity_join_record_id", data.getString("record_id"))
                .append("type", data.getString("type")).append("is_active", active).append("created_date", now()).append("modified_date", now());
        col("def_order").insertOne(order);
        JSONObject answer = one("order_id", id.toHexString());
        answer.put("order_no", orderNo);
        answer.put("order_amount_pay", total.doubleValue());
        return answer;
    }
}
