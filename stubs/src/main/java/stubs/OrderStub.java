package stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.or;
import static stubs.DataStub.col;
import static stubs.DataStub.now;
import static stubs.DataStub.one;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import org.bson.Document;

/**
 * Stand-in for the order service (port 18106): the routes that the program calls. The amount that
 * went through a team is the sum of its paid orders in def_order. The commission of an order is
 * written to def_order_commission, a record a line: the partner who shared it (share_open_id, in
 * def_associate) gets first_level_rate percent of the line, the partner who invited that one gets
 * second_level_rate percent; the rates are those of the sharer's def_partner_group, or of
 * def_partner_goods_commission for a product whose partner_commission_rate is custom.
 */
public class OrderStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/bankroll/getSummaryData", (data, req) -> {
            String teamId = data.getString("team_id");
            BigDecimal amount = BigDecimal.ZERO;
            for (Document order : col("def_order").find(and(eq("pay_status", "1"), or(eq("team_id", teamId), eq("productList.team_id", teamId))))) {
                amount = amount.add(new BigDecimal(String.valueOf(order.get("order_amount_pay"))));
            }
            return one("amount", amount.setScale(2, RoundingMode.HALF_UP).doubleValue());
        });
        routes.put("/teamMemmberCommission/commissionCalculate", (data, req) -> {
            Document order = col("def_order").find(eq("order_id", data.getString("order_id"))).first();
            if (order == null) {
                throw new SiblingStub.Refused("no order " + data.getString("order_id"));
            }
            String first = order.getString("share_open_id");
            Document sharer = first == null ? null : col("def_associate").find(and(eq("open_id", first), eq("is_active", "Y"))).first();
            if (sharer == null) {
                return one("count", 0);
            }
            String second = sharer.getString("share_open_id");
            Document group = col("def_partner_group").find(eq("group_id", sharer.getString("group_id"))).first();
            int count = 0;
            for (Document line : order.getList("productList", Document.class)) {
                Document rates = group;
                Document product = col("def_product").find(eq("product_id", line.getString("product_id"))).first();
                if (product != null && "custom".equals(product.getString("partner_commission_rate"))) {
                    Document custom = col("def_partner_goods_commission").find(and(eq("product_id", line.getString("product_id")),
                            eq("partner_group_id", sharer.getString("group_id")))).first();
                    rates = custom != null ? custom : group;
                }
                double amount = line.get("product_amount") == null ? 0.0 : ((Number) line.get("product_amount")).doubleValue();
                col("def_order_commission").updateOne(and(eq("order_id", order.getString("order_id")), eq("product_id", line.getString("product_id")),
                        eq("sku_id", line.getString("sku_id"))), Updates.combine(List.of(Updates.set("order_no", order.getString("order_no")),
                        Updates.set("open_id", order.getString("open_id")), Updates.set("share_open_id", first), Updates.set("share_first_open_id", first),
                        Updates.set("share_second_open_id", second), Updates.set("product_num", line.get("product_num")), Updates.set("product_amount", amount),
                        Updates.set("first_commission", commission(amount, rates, "first_level_rate")),
                        Updates.set("second_commission", second == null ? 0.0 : commission(amount, rates, "second_level_rate")),
                        Updates.set("pay_status", order.getString("pay_status")), Updates.set("pay_date", order.getString("pay_date")),
                        Updates.set("is_active", "Y"), Updates.setOnInsert("created_date", now()))), new UpdateOptions().upsert(true));
                count++;
            }
            return one("count", count);
        });
        return routes;
    }

    static double commission(double amount, Document rates, String rate) {
        Object value = rates == null ? null : rates.get(rate);
        return value == null ? 0.0 : BigDecimal.valueOf(amount * ((Number) value).doubleValue() / 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
