/*
 * Runs refunds against a pay service on PaidWeixinPay.PORT that accepts them, so WeChat-paid
 * orders can be refunded in part and in whole. A refund of 160.0 on a 185.5 order is followed by a
 * refund of the remaining 25.5, and then a second order is refunded at once. Each step is checked
 * on the application, the order, its lines and its stock records.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mongodb.DBObject;

import kr.soltadex.mini.PaidWeixinPay;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Refunds through a WeChat Pay that pays: the application, the order and its stock records
 * show the refund.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "weixinpay.ribbon.listOfServers=127.0.0.1:" + PaidWeixinPay.PORT)
public class OrderRefundPaidTest extends OrderJobsBase {

    @BeforeClass
    public static void pay() throws Exception {
        // Started once, before any test of the class, so that the server named in the properties
        // is listening.
        PaidWeixinPay.start();
    }

    @Test
    public void refundsAreRecordedOnTheApplicationAndTheOrder() {
        String paid = paidOrder();
        String refund = apply(paid, "0", shirt, shirtSku, 2).getJSONObject("data").getString("id");
        String pending = apply(paid, "1", hat, hatSku, 1).getJSONObject("data").getString("id");
        post("/order/agreeRefundApply", cookie, json("id", refund, "user_id", user));
        assertEquals("退款成功", post("/order/refund", cookie, json("id", refund)).getJSONObject("data").getString("message"));
        DBObject done = one("def_apply_refund", "_id", new ObjectId(refund));
        // The refund is done: status 2, with the session's user as modifier.
        assertEquals("[2, " + user + "]", "[" + done.get("status") + ", " + done.get("modifier_id") + "]");
        assertNotNull(done.get("refund_date"));
        DBObject order = one("def_order", "order_id", paid);
        assertEquals("[1, 160.0, 2]", "[" + order.get("pay_status") + ", " + order.get("refund_fee") + ", " + line(paid, shirtSku).get("refund_good_status") + "]");
        String orderNo = (String) order.get("order_no");
        // Only the shirt's stock record shows the refund; the hat's stays at 0.
        assertEquals("3", one("def_product_stock", "order_no", orderNo, "sku_id", shirtSku).get("pay_status"));
        assertEquals("0", one("def_product_stock", "order_no", orderNo, "sku_id", hatSku).get("pay_status"));

        // 160.0 + 30 = 190.0 exceeds 185.5 and is refused, while 25.5 brings the total to exactly
        // 185.5.
        assertEquals("退款金额不能大于订单金额", post("/order/refundV2", cookie, json("order_id", paid, "amount", 30)).getString("msg"));
        assertEquals("退款成功", post("/order/refundV2", cookie, json("order_id", paid, "amount", 25.5)).getJSONObject("data").getString("message"));
        order = one("def_order", "order_id", paid);
        assertEquals("[3, 3, 185.5]", "[" + order.get("pay_status") + ", " + ((DBObject) order.get("pay_info")).get("pay_status") + ", " + order.get("refund_fee") + "]");
        // The full refund also moves the hat line and its pending application to 2.
        assertEquals("[2, 2]", "[" + line(paid, hatSku).get("refund_good_status") + ", " + one("def_apply_refund", "_id", new ObjectId(pending)).get("status") + "]");
        // A fully refunded order cannot be refunded again.
        assertEquals("未支付或已退款", post("/order/refund", cookie, json("order_id", paid)).getString("msg"));

        String whole = paidOrder();
        assertEquals("退款成功", post("/order/refund", cookie, json("order_id", whole)).getJSONObject("data").getString("message"));
        assertEquals("3", one("def_order", "order_id", whole).get("pay_status"));
        // Refunding by order_id with no application marks the stock records of both SKUs 3.
        assertEquals(2, count("def_product_stock", json("order_no", one("def_order", "order_id", whole).get("order_no"), "pay_status", "3")));
    }
}
