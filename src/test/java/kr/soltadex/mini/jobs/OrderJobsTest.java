/*
 * Drives the mini-program and back-office order endpoints over HTTP against the data OrderJobsBase
 * seeds, and checks both the replies and the Mongo documents they change. Each test starts from
 * orders of 185.5, paid or unpaid, and walks one flow: counting and listing, invoices, after-sale
 * applications, the paid template message, back-office review and refund, offline partial refunds,
 * commission settlement and export. Payment is marked directly in the database. Refunds of
 * WeChat-paid orders fail against the default pay service, so the offline trade type is used
 * wherever a refund has to succeed.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/**
 * Ordering, invoices, after-sale of the mini program and the back office's refund
 * management. WeChat Pay refuses here: refunds answer its refusal (see OrderRefundPaidTest).
 */
public class OrderJobsTest extends OrderJobsBase {

    @Test
    public void ordersAreMadeCountedAndListedOncePaid() {
        // 2 × 80.0 + 25.5 = 185.5, summed from SKU prices rather than product prices.
        assertEquals(185.5, order("createOrder", item(shirt, shirtSku, 2), item(hat, hatSku, 1)).getJSONObject("data").getDoubleValue("order_amount_pay"), 0);
        // No SKU is given, so the total is 3 × the hat's product price of 30.0 = 90.0.
        assertEquals(90.0, order("createOrderV2", item(hat, null, 3)).getJSONObject("data").getDoubleValue("order_amount_pay"), 0);
        // Both orders above are unpaid, yet both are counted.
        assertEquals(2, post("/mini/getOrderCount", null, json("vip_id", vip)).getJSONObject("data").getIntValue("count"));
        String paid = paidOrder(), again = paidOrder();
        // A second vip of the same corp, used to show that consume records stay per vip.
        insert("def_vip", json("vip_id", run + "_v2", "vip_name", "Other", "corp_code", corp, "is_active", "Y"));
        String others = post("/mini/createOrder", null, json("vip_id", run + "_v2", "user_id", user, "mini_appid", app, "orderItem", Arrays.asList(item(hat, hatSku, 1))))
                .getJSONObject("data").getString("order_id");
        mongoTemplate.getCollection("def_order").update(new BasicDBObject("order_id", others), new BasicDBObject("$set", new BasicDBObject("pay_status", "1")));
        JSONArray records = post("/mini/vip/getConsumeRecords", null, json("vip_id", vip)).getJSONObject("data").getJSONArray("list");
        // Only the two paid orders of this vip appear: the unpaid ones from the start and the
        // other vip's paid order are left out. Sorting both sides makes the check independent of
        // list order.
        assertEquals(sorted(Arrays.asList(paid, again)), sorted(strings(records, "order_id")));
    }

    @Test
    public void anInvoiceIsAppliedOnceAnOrderAndShown() {
        String order = order("createOrder", item(shirt, shirtSku, 1)).getJSONObject("data").getString("order_id");
        JSONObject apply = json("order_id", order, "type", "0", "title", "ACME " + run, "taxNumber", "TX" + run);
        // A login user other than the order's guide gets the order-not-found message.
        assertEquals("未查找到相应订单", invoice("", run + "_other", apply).getString("msg"));
        String id = invoice("", user, apply).getJSONObject("data").getString("id");
        assertEquals(id, one("def_order", "order_id", order).get("invoice_id"));
        // billing_status is compared as the integer 1, unlike the string statuses used elsewhere.
        assertEquals(1, one("def_order", "order_id", order).get("billing_status"));
        JSONObject shown = invoice("queryDetail", user, json("invoice_id", id)).getJSONObject("data");
        assertEquals("[ACME " + run + ", TX" + run + ", " + order + "]", "[" + shown.get("title") + ", " + shown.get("taxNumber") + ", " + shown.get("order_id") + "]");
        assertEquals("未查找到相应发票信息", invoice("queryDetail", run + "_other", json("invoice_id", id)).getString("msg"));

        // A second application for the same order is refused.
        assertEquals("已经申请过啦~", invoice("", user, apply).getString("msg"));
        // Type 0 without a taxNumber is refused.
        assertEquals("抬头税号不能为空", invoice("", user, json("order_id", order, "type", "0", "title", "ACME")).getString("msg"));
        assertEquals("未查找到相应订单", invoice("", user, json("order_id", new ObjectId().toHexString(), "type", "1", "title", "Me")).getString("msg"));
        assertEquals("未查找到相应发票信息", invoice("queryDetail", user, json("invoice_id", new ObjectId().toHexString())).getString("msg"));
    }

    /** Invoices are asked for by the login user of the request. */
    JSONObject invoice(String path, String login_user_id, JSONObject data) {
        // The payload is wrapped in data with a fixed id; the empty path applies for an invoice
        // and queryDetail reads one back.
        return postBody("/mini/order/invoice/" + path, null, json("id", "test", "data", data, "login_user_id", login_user_id));
    }

    @Test
    public void afterSaleIsAppliedForChangedAndCancelled() {
        String paid = paidOrder();
        // Kind 0 for both shirts gives a refund amount of 2 × 80.0 = 160.0.
        String id = apply(paid, "0", shirt, shirtSku, 2).getJSONObject("data").getString("id");
        DBObject refund = one("def_apply_refund", "_id", new ObjectId(id));
        assertEquals("[160.0, single, 0, " + corp + "]", "[" + refund.get("refund_amount") + ", " + refund.get("type") + ", " + refund.get("status") + ", " + refund.get("corp_code") + "]");
        // The application id is written onto the shirt's order line.
        assertEquals(id, line(paid, shirtSku).get("refund_id"));
        // A line already under application cannot be applied for again.
        assertEquals("申请已提交,等待审核", apply(paid, "0", shirt, shirtSku, 2).getString("msg"));
        // Kind 2 is an exchange and is refused without change_sku_id.
        assertEquals("请选择换货商品", apply(paid, "2", hat, hatSku, 1).getString("msg"));

        JSONObject logistics = json("logistics_name", "SF", "logistics_code", "SF" + run);
        assertEquals("SUCCESS", post("/mini/order/modRefundApply", null, json("id", id, "logistics_info", logistics)).getString("status"));
        assertEquals("SF" + run, ((DBObject) one("def_apply_refund", "_id", new ObjectId(id)).get("logistics_info")).get("logistics_code"));
        assertEquals("申请不存在", post("/mini/order/modRefundApply", null, json("id", new ObjectId().toHexString())).getString("msg"));
        // Withdrawing sets status 4 on both the application and the order line.
        assertEquals("撤销成功", post("/mini/order/cancelRefund", null, json("refund_id", id)).getString("msg"));
        assertEquals("4", one("def_apply_refund", "_id", new ObjectId(id)).get("status"));
        assertEquals("4", line(paid, shirtSku).get("refund_good_status"));
        // Exchange of the hat for a shirt SKU, with productList built from raw JSON.
        JSONObject exchange = json("mini_appid", app, "order_id", paid, "vip_id", vip, "refund_kind", "2", "change_sku_id", shirtSku,
                "productList", JSON.parseArray("[{\"product_id\":\"" + hat + "\",\"sku_id\":\"" + hatSku + "\",\"product_num\":1}]"));
        String changed = post("/mini/order/applyRefund", null, exchange).getJSONObject("data").getString("id");
        post("/mini/order/modRefundApply", null, json("id", changed, "change_logistics_info", logistics));
        // Sending the exchange's change_logistics_info moves both the application and the hat line
        // to 2.
        assertEquals("[2, 2, " + shirtSku + "]", "[" + one("def_apply_refund", "_id", new ObjectId(changed)).get("status") + ", " + line(paid, hatSku).get("refund_good_status")
                + ", " + one("def_apply_refund", "_id", new ObjectId(changed)).get("change_sku_id") + "]");

        // A fresh unpaid order of two hats, which can still be cancelled.
        String order = order("createOrder", item(hat, hatSku, 2)).getJSONObject("data").getString("order_id");
        assertEquals("取消成功", post("/mini/order/cancel", null, json("id", order)).getString("msg"));
        DBObject cancelled = one("def_order", "order_id", order);
        assertEquals("[4, N]", "[" + cancelled.get("pay_status") + ", " + cancelled.get("is_active") + "]");
        // Cancelling also marks the order's stock record 4.
        assertEquals("4", one("def_product_stock", "order_no", cancelled.get("order_no")).get("pay_status"));
        // A paid order cannot be cancelled, and an unknown id fails too.
        assertEquals("订单暂不能取消", post("/mini/order/cancel", null, json("id", paid)).getString("msg"));
        assertEquals("取消失败，订单存在", post("/mini/order/cancel", null, json("id", "none")).getString("msg"));
    }

    @Test
    public void paidMessageNamesTheProductsOfTheOrder() {
        String paid = paidOrder();
        String orderNo = (String) one("def_order", "order_id", paid).get("order_no");
        // The reply's msgid is the _id of the stored template message.
        String msgid = post("/mini/order/sendTemplate", null, json("order_no", orderNo)).getJSONObject("data").getString("msgid");
        DBObject sent = one("stub_wechat_template_message", "_id", new ObjectId(msgid));
        // The template comes from the corp's pay_id and the openid from the vip's mini_openid,
        // both set in seed.
        assertEquals("[tpl_paid, " + run + "_open]", "[" + sent.get("template_id") + ", " + sent.get("openid") + "]");
        JSONObject data = JSON.parseObject(sent.get("data").toString());
        // thing3 lists both product names joined by a comma, amount4 carries the 185.5 total and
        // character_string1 the order number.
        assertEquals("[Shirt,Hat, 185.5, " + orderNo + "]", "[" + data.getJSONObject("thing3").get("value") + ", " + data.getJSONObject("amount4").get("value")
                + ", " + data.getJSONObject("character_string1").get("value") + "]");
    }

    @Test
    public void backOfficeListsAgreesRefusesAndRefunds() throws Exception {
        String paid = paidOrder();
        String refund = apply(paid, "0", shirt, shirtSku, 2).getJSONObject("data").getString("id");
        String goods = apply(paid, "1", hat, hatSku, 1).getJSONObject("data").getString("id");
        // Filtering on refund_kind 1 keeps only the hat application.
        JSONObject list = post("/order/refundApplyList", cookie, json("corp_code", corp, "role_type", "R4000", "page_num", 0, "page_size", 10,
                "filter", JSON.parseArray("[{\"screen_key\":\"refund_kind\",\"screen_value\":\"1\"}]"))).getJSONObject("data");
        // count comes back as a string.
        assertEquals("1", list.getString("count"));
        JSONObject listed = list.getJSONArray("list").getJSONObject(0);
        // The list joins in the guide's name and the transaction_id that paidOrder set.
        assertEquals("[" + goods + ", Guide " + run + ", wx" + paid + "]", "[" + listed.get("id") + ", " + listed.get("user_name") + ", " + listed.get("transaction_id") + "]");
        JSONObject detail = post("/order/refundApply", cookie, json("id", refund)).getJSONObject("data").getJSONObject("message");
        assertEquals("Shirt", detail.getJSONArray("refund_product").getJSONObject(0).getString("product_name"));
        assertEquals(one("def_order", "order_id", paid).get("order_no"), detail.getString("order_no"));

        // Agreeing moves the shirt line to 1; a second agree finds the application no longer
        // pending.
        assertEquals("申请通过", post("/order/agreeRefundApply", cookie, json("id", refund, "user_id", user)).getJSONObject("data").getString("message"));
        assertEquals("1", line(paid, shirtSku).get("refund_good_status"));
        assertEquals("当前申请不是待审核状态", post("/order/agreeRefundApply", cookie, json("id", refund, "user_id", user)).getString("msg"));
        // Refusing stores the reason and sets status 3 on both the application and the line. It
        // also leads to a system message of type 1007 for the guide, which is written in the
        // background and so is awaited.
        assertEquals("SUCCESS", post("/order/refuseRefundApply", cookie, json("id", goods, "reason", "worn")).getString("status"));
        assertEquals("[3, worn]", "[" + one("def_apply_refund", "_id", new ObjectId(goods)).get("status") + ", " + one("def_apply_refund", "_id", new ObjectId(goods)).get("refuse_reason") + "]");
        assertEquals("3", line(paid, hatSku).get("refund_good_status"));
        assertEquals("驳回理由：worn", ((DBObject) await("def_sys_message", "user_id", user, "type", "1007").get("message_content")).get("short_message"));

        // This order is WeChat-paid and the pay service refuses, so both refund calls return its
        // refusal text, which names the order or the fee.
        assertTrue(post("/order/refund", cookie, json("id", refund)).getString("msg").startsWith("unpaid: WeChat Pay stand-in makes no refund (order " + paid));
        assertTrue(post("/order/refundV2", cookie, json("order_id", paid, "amount", 10)).getString("msg").contains("fee 10"));
        // The failed refunds leave the agreed application at 1 and the order still paid.
        assertEquals("[1, 1]", "[" + one("def_apply_refund", "_id", new ObjectId(refund)).get("status") + ", " + one("def_order", "order_id", paid).get("pay_status") + "]");
        // The refused hat application cannot be refunded.
        assertEquals("当前申请状态不可退款", post("/order/refund", cookie, json("id", goods)).getString("msg"));
        assertEquals("订单不存在", post("/order/refundV2", cookie, json("order_id", "none", "amount", 10)).getString("msg"));
        // A guide-role session is not let into the back-office list.
        assertEquals("当前登陆账号没有权限访问", post("/order/refundApplyList", cookie, json("corp_code", corp, "role_type", "guide", "page_num", 0, "page_size", 10,
                "filter", new JSONArray())).getString("msg"));
    }

    @Test
    public void offlineOrdersAreRefundedInPartsOrWhole() {
        String part = paidOrder(), whole = paidOrder(), cents = paidOrder();
        // With trade_type offline_1 these refunds succeed here, unlike the WeChat-paid order in
        // the test above.
        mongoTemplate.getCollection("def_order").updateMulti(new BasicDBObject("order_id", new BasicDBObject("$in", Arrays.asList(part, whole, cents))),
                new BasicDBObject("$set", new BasicDBObject("trade_type", "offline_1")));
        assertEquals("退款成功", post("/order/refundV2", cookie, json("order_id", part, "amount", 100)).getJSONObject("data").getString("message"));
        // Refunding 100 of 185.5 leaves the order at status 1 with refund_fee 100.0.
        assertEquals("[1, 100.0]", "[" + one("def_order", "order_id", part).get("pay_status") + ", " + one("def_order", "order_id", part).get("refund_fee") + "]");
        post("/order/refundV2", cookie, json("order_id", part, "amount", 85.5));
        // 100 + 85.5 = 185.5 reaches the total, so the status becomes 3.
        assertEquals("[3, 185.5]", "[" + one("def_order", "order_id", part).get("pay_status") + ", " + one("def_order", "order_id", part).get("refund_fee") + "]");
        // With no amount, the whole 185.5 is refunded at once.
        post("/order/refundV2", cookie, json("order_id", whole));
        assertEquals("[3, 185.5]", "[" + one("def_order", "order_id", whole).get("pay_status") + ", " + one("def_order", "order_id", whole).get("refund_fee") + "]");
        // The parts 0.1 + 155.2 + 30.2 make 185.5 in decimal, and the assertion expects exactly
        // 185.5 and status 3, so the stored running total has to come out without binary rounding
        // error.
        for (double amount : new double[] {0.1, 155.2, 30.2}) {
            post("/order/refundV2", cookie, json("order_id", cents, "amount", amount));
        }
        assertEquals("[3, 185.5]", "[" + one("def_order", "order_id", cents).get("pay_status") + ", " + one("def_order", "order_id", cents).get("refund_fee") + "]");
    }

    @Test
    public void aPartialRefundSettlesTheCommissionOfEachRefundedLine() {
        // A third product, priced 10.0, added to this order only, so that one line stays
        // unrefunded.
        String cap = product("Cap", 10.0), capSku = sku(cap, 10.0);
        // The total is 160.0 + 25.5 + 10.0 = 195.5.
        String paid = order("createOrder", item(shirt, shirtSku, 2), item(hat, hatSku, 1), item(cap, capSku, 1)).getJSONObject("data").getString("order_id");
        mongoTemplate.getCollection("def_order").update(new BasicDBObject("order_id", paid), new BasicDBObject("$set", new BasicDBObject("pay_status", "1").append("trade_type", "offline_1")));
        for (String sku : Arrays.asList(shirtSku, hatSku, capSku)) {
            // One commission per SKU, all at pay_status 1 before the refund.
            insert("def_order_commission", json("order_id", paid, "sku_id", sku, "pay_status", "1"));
        }
        String id = post("/mini/order/applyRefund", null, json("mini_appid", app, "order_id", paid, "vip_id", vip, "refund_kind", "0", "productList",
                Arrays.asList(json("product_id", shirt, "sku_id", shirtSku, "product_num", 2), json("product_id", hat, "sku_id", hatSku, "product_num", 1))))
                .getJSONObject("data").getString("id");
        // Agreed first, since the refund call checks the application's status.
        post("/order/agreeRefundApply", cookie, json("id", id, "user_id", user));
        assertEquals("退款成功", post("/order/refund", cookie, json("id", id)).getJSONObject("data").getString("message"));
        // 185.5 of 195.5 refunded is partial, so the order stays at 1.
        assertEquals("[1, 185.5]", "[" + one("def_order", "order_id", paid).get("pay_status") + ", " + one("def_order", "order_id", paid).get("refund_fee") + "]");
        // Commissions of the two refunded lines go to 3, while the cap's stays at 1.
        assertEquals("[3, 3, 1]", "[" + one("def_order_commission", "sku_id", shirtSku).get("pay_status") + ", " + one("def_order_commission", "sku_id", hatSku).get("pay_status")
                + ", " + one("def_order_commission", "sku_id", capSku).get("pay_status") + "]");
    }

    @Test
    public void refundApplicationsAreExported() throws Exception {
        String paid = paidOrder();
        apply(paid, "0", shirt, shirtSku, 2);
        apply(paid, "1", hat, hatSku, 1);
        // refund_kind 0 selects only the shirt application.
        JSONArray filter = JSON.parseArray("[{\"screen_key\":\"refund_kind\",\"screen_value\":\"0\"}]");
        assertEquals("SUCCESS", post("/order/outputRefundApply", cookie, json("filter", filter)).getString("status"));
        // The export runs in the background, and a log_output row of status 1 for the user carries
        // the file's URL.
        DBObject log = await("log_output", "user_id", user, "status", "1");
        String file = new String(new RestTemplate().getForObject(log.get("url").toString(), byte[].class), StandardCharsets.US_ASCII);
        // The file holds two lines, and only the shirt application's 160.0 appears; the hat's 25.5
        // does not.
        assertEquals(2, file.split("\n").length);
        assertTrue(file.contains(one("def_order", "order_id", paid).get("order_no") + "\""));
        assertTrue(file.contains("\"160.0\"") && !file.contains("25.5"));
        // A guide-role session may not export.
        assertEquals("当前登陆账号没有权限访问", post("/order/outputRefundApply", session(user, corp, "guide"), json("filter", filter)).getString("msg"));
    }
}
