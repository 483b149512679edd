/*
 * Seeds each test with its own corp, guide, vip, two products and one SKU per product, all keyed
 * by a fresh run prefix. It also gives subclasses helpers that create orders and refund
 * applications through the program's HTTP endpoints. paidOrder builds on order and then marks the
 * order paid directly in Mongo, and apply and line then work on such an order. Every helper reads
 * the fields that seed sets, so seed has to run before any of them.
 */
package kr.soltadex.mini.jobs;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;

/**
 * Seed of the order tests: a corp of its own, a guide, a vip and two products
 * with a SKU each (no handler of these jobs adds products). Orders are made through the program.
 */
public abstract class OrderJobsBase extends ApiTest {
    /**
     * Filled by seed for each test: product ids are run plus name, and SKU ids are hex ObjectIds.
     */
    String run, corp, app, user, vip, shirt, hat, shirtSku, hatSku, cookie;

    @Before
    public void seed() {
        // A new ObjectId per test puts a different prefix on every id below, so rows of different
        // tests do not share ids.
        run = "order" + new ObjectId();
        corp = run + "_corp";
        app = run + "_app";
        user = run + "_u";
        vip = run + "_v";
        insert("def_corp", json("corp_code", corp, "mini_appid", app, "pay_id", "tpl_paid", "is_active", "Y"));
        insert("def_user", json("user_id", user, "user_name", "Guide " + run, "phone", run + "_phone", "corp_code", corp, "is_active", "Y"));
        insert("def_vip", json("vip_id", vip, "vip_name", "Vip " + run, "vip_phone", run + "_vp", "mini_openid", run + "_open", "mini_appid", app,
                "corp_code", corp, "user_id", user, "is_active", "Y"));
        shirt = product("Shirt", 100.0);
        hat = product("Hat", 30.0);
        shirtSku = sku(shirt, 80.0);
        hatSku = sku(hat, 25.5);
        // Back-office session of the guide with role R4000, the role the back-office tests expect
        // to be let in.
        cookie = session(user, corp, "R4000");
    }

    String product(String name, double price) {
        insert("def_product", json("product_id", run + name, "product_name", name, "product_no", run + name, "product_price", price, "corp_code", corp,
                "product_image_url", Arrays.asList(new BasicDBObject("image_url", "http://127.0.0.1:18090/oss/order/" + name + ".png")), "is_active", "Y"));
        return run + name;
    }

    String sku(String product, double price) {
        ObjectId id = new ObjectId();
        insert("def_sku", json("_id", id, "product_id", product, "price", price, "is_active", "Y"));
        // Stored as an ObjectId _id but handed out as its hex string, the form that orders and
        // applications use for sku_id.
        return id.toHexString();
    }

    static JSONObject item(String product, String sku, int num) {
        return json("product_id", product, "sku_id", sku, "num", num);
    }

    JSONObject order(String path, JSONObject... items) {
        return post("/mini/" + path, null, json("vip_id", vip, "user_id", user, "mini_appid", app, "orderItem", Arrays.asList(items)));
    }

    /** Two shirts (80.0) and a hat (25.5), paid: payment is confirmed to the order service, outside this program. */
    String paidOrder() {
        // The order total is 2 × 80.0 + 25.5 = 185.5, the figure the refund tests add up to.
        String id = order("createOrder", item(shirt, shirtSku, 2), item(hat, hatSku, 1)).getJSONObject("data").getString("order_id");
        // Pay status is set both at top level and inside pay_info, and transaction_id is given
        // because the back-office list shows it.
        mongoTemplate.getCollection("def_order").update(new BasicDBObject("order_id", id),
                new BasicDBObject("$set", new BasicDBObject("pay_status", "1").append("pay_info.pay_status", "1").append("transaction_id", "wx" + id)));
        return id;
    }

    JSONObject apply(String order, String kind, String product, String sku, int num) {
        return post("/mini/order/applyRefund", null, json("mini_appid", app, "order_id", order, "vip_id", vip, "refund_kind", kind,
                "productList", Arrays.asList(json("product_id", product, "sku_id", sku, "product_num", num))));
    }

    /** The order line of the SKU. */
    DBObject line(String order, String sku) {
        for (Object line : (Iterable<?>) one("def_order", "order_id", order).get("productList")) {
            // sku is the receiver, so it must not be null; the first matching line wins, and null
            // means no line has that SKU.
            if (sku.equals(((DBObject) line).get("sku_id"))) {
                return (DBObject) line;
            }
        }
        return null;
    }

    /** Waits for what background work writes. */
    DBObject await(String collection, Object... keyValues) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, then returns the last lookup, which
        // is null if nothing arrived.
        for (int i = 0; i < 50 && one(collection, keyValues) == null; i++) {
            Thread.sleep(100);
        }
        return one(collection, keyValues);
    }
}
