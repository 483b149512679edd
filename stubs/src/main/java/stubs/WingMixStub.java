package stubs;

import static com.mongodb.client.model.Filters.eq;
import static stubs.DataStub.col;
import static stubs.DataStub.json;
import static stubs.DataStub.one;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Stand-in for the wingmix service (port 18110), the shop's back system: cancelled deliveries and
 * returns of the orders in def_order, member cards (stub_wingmix_vip, by phone) and the copy of
 * product data onto the team products.
 */
public class WingMixStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/bs/orderCancelDelivery", (data, req) -> {
            Document order = order(data.getString("order_id"));
            if (order.get("logisticsList") instanceof List && !((List<?>) order.get("logisticsList")).isEmpty()) {
                throw new SiblingStub.Refused("order " + order.get("order_no") + " is already shipped");
            }
            JSONObject answer = one("order_id", order.get("order_id"));
            answer.put("order_no", order.get("order_no"));
            answer.put("status", "cancelled");
            return answer;
        });
        routes.put("/bs/orderReturnAdd", (data, req) -> {
            Document order = order(data.getString("order_id"));
            JSONArray products = data.getJSONArray("productList");
            if (products == null || products.isEmpty()) {
                throw new SiblingStub.Refused("no products to return");
            }
            return one("return_no", "RT" + order.get("order_no"));
        });
        routes.put("/vip/vipQuery", (data, req) -> {
            Document vip = col("def_vip").find(eq("vip_id", data.getString("vip_id"))).first();
            Document card = vip == null || vip.get("vip_phone") == null ? null : col("stub_wingmix_vip").find(eq("phone", vip.get("vip_phone"))).first();
            if (card == null) {
                throw new SiblingStub.Refused("no member card for vip " + data.getString("vip_id"));
            }
            return json(card);
        });
        routes.put("/product/sysTeamProduct", (data, req) -> {
            int count = 0;
            for (Document product : col("def_product").find()) {
                String id = product.get("product_id") != null ? product.get("product_id").toString() : product.get("_id").toString();
                List<Bson> sets = new ArrayList<>();
                for (String k : List.of("product_name", "product_no", "product_price", "category_id", "spec_list", "corp_code")) {
                    if (product.get(k) != null) {
                        sets.add(Updates.set(k, product.get(k)));
                    }
                }
                if (!sets.isEmpty()) {
                    count += col("def_team_product").updateMany(eq("product_id", id), Updates.combine(sets)).getModifiedCount();
                }
            }
            return one("count", count);
        });
        return routes;
    }

    static Document order(String orderId) {
        Document order = col("def_order").find(eq("order_id", orderId)).first();
        if (order == null) {
            throw new SiblingStub.Refused("no order " + orderId);
        }
        return order;
    }
}
