/*
 * Maps each route path to a handler that takes the request data and the req object and either
 * returns a JSON answer or throws Refused. handleSeckillStock returns how many seckill documents
 * were actually changed, so a product with no running seckill adds nothing to count.
 * calculateProducts rounds each line to two places, half up, before summing: a price of 3.335
 * times 1 gives 3.34.
 */
package stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static stubs.DataStub.col;
import static stubs.DataStub.json;
import static stubs.DataStub.one;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Stand-in for the activity service (port 18108): the routes that the program calls. Activities
 * are read from def_activity; a running seckill of a product (def_seckill_activity, status 1) has
 * its stock in stock: ADD gives back the quantities sent, SUB takes them. Products are priced from
 * def_sku (or def_product) times the quantity sent.
 */
public class ActivityStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/activity/getActivity", (data, req) -> {
            String id = data.getString("id");
            Document activity = id != null && ObjectId.isValid(id) ? col("def_activity").find(eq("_id", new ObjectId(id))).first() : null;
            if (activity == null) {
                throw new SiblingStub.Refused("no activity " + id);
            }
            JSONObject info = json(activity);
            info.put("status", info.getString("activity_status"));
            return one("activityInfo", info);
        });
        routes.put("/seckill/activity/handleSeckillStock", (data, req) -> {
            int sign = "ADD".equals(data.getString("type")) ? 1 : -1;
            long count = 0;
            for (int i = 0; i < data.getJSONArray("productInfo").size(); i++) {
                JSONObject line = data.getJSONArray("productInfo").getJSONObject(i);
                int num = line.getInteger("product_num") != null ? line.getInteger("product_num") : line.getIntValue("num");
                count += col("def_seckill_activity").updateOne(and(eq("product_id", line.getString("product_id")), eq("is_active", "Y"), eq("status", "1")),
                        Updates.inc("stock", sign * num)).getModifiedCount();
            }
            return one("count", count);
        });
        routes.put("/activity/calculateProducts", (data, req) -> {
            JSONArray lines = new JSONArray();
            BigDecimal total = BigDecimal.ZERO;
            int count = 0;
            for (int i = 0; i < data.getJSONArray("productInfo").size(); i++) {
                JSONObject line = data.getJSONArray("productInfo").getJSONObject(i);
                Document product = col("def_product").find(eq("product_id", line.getString("product_id"))).first();
                String skuId = line.getString("sku_id");
                Document sku = skuId != null && ObjectId.isValid(skuId) ? col("def_sku").find(eq("_id", new ObjectId(skuId))).first() : null;
                if (product == null) {
                    throw new SiblingStub.Refused("no product " + line.getString("product_id"));
                }
                Object price = sku != null && sku.get("price") != null ? sku.get("price") : product.get("product_price");
                int num = line.getIntValue("product_num");
                BigDecimal amount = new BigDecimal(String.valueOf(price)).multiply(BigDecimal.valueOf(num)).setScale(2, RoundingMode.HALF_UP);
                line.put("product_price", Double.valueOf(String.valueOf(price)));
                line.put("product_amount", amount.doubleValue());
                lines.add(line);
                total = total.add(amount);
                count += num;
            }
            JSONObject answer = one("productInfo", lines);
            answer.put("total_num", count);
            answer.put("total_amount", total.doubleValue());
            return answer;
        });
        return routes;
    }
}
