/*
 * Points the service's weixinpay client at a local PaidWeixinPay through the ribbon server list
 * and starts that server once before the tests. Each test inserts order commissions for a new
 * open_id with pay_status "1" and a receipt_time ten days back. It then posts withdrawals to
 * /mini/vip/transfer and checks the refusals, the def_transfer_records rows, def_associate's
 * transfer_amount and the partner's remaining amount. The run suffix on every open_id keeps one
 * test's records out of another's counts.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.ApiTest;
import kr.soltadex.mini.PaidWeixinPay;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * A partner's withdrawal with a WeChat Pay that pays (the test-side PaidWeixinPay): each
 * transfer is recorded and counted against the commission received.
 */
@TestPropertySource(properties = "weixinpay.ribbon.listOfServers=127.0.0.1:" + PaidWeixinPay.PORT)
public class TransferPaidTest extends ApiTest {

    /**
     * Runs once before any test method, so the server already listens when the first transfer is
     * posted.
     */
    @BeforeClass
    public static void pay() throws Exception {
        PaidWeixinPay.start();
    }

    @Test
    public void withdrawalsAreRecordedUpToTheCommissionReceived() {
        String run = new ObjectId().toHexString(), app = "transfer_app_" + run, open = "transfer_open_" + run;
        mongoTemplate.getCollection("def_associate").insert(new BasicDBObject("open_id", open).append("name", "Payee " + run).append("is_active", "Y"));
        DBCollection commissions = mongoTemplate.getCollection("def_order_commission");
        // Ten days is 864,000,000 ms back, stored in TimeUtils' text form. The tests expect
        // commissions that old to be withdrawable.
        String old = TimeUtils.getTime(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        // The payee earns 4.0 as first sharer here and 2.5 as second sharer below, 6.5 in all.
        commissions.insert(new BasicDBObject("order_id", "t1_" + run).append("share_first_open_id", open).append("first_commission", 4.0).append("pay_status", "1").append("receipt_time", old));
        commissions.insert(new BasicDBObject("order_id", "t2_" + run).append("share_second_open_id", open).append("second_commission", 2.5).append("pay_status", "1").append("receipt_time", old));

        // 4 and then 2.5 use up exactly 6.5, so a further 0.5 must be refused with its message.
        JSONObject transfer = json("open_id", open, "mini_appid", app, "pay_amount", 4);
        assertEquals("SUCCESS", post("/mini/vip/transfer", null, transfer).getString("status"));
        transfer.put("pay_amount", 2.5);
        assertEquals("SUCCESS", post("/mini/vip/transfer", null, transfer).getString("status"));
        transfer.put("pay_amount", 0.5);
        assertEquals("\u8d85\u8fc7\u53ef\u63d0\u73b0\u91d1\u989d", post("/mini/vip/transfer", null, transfer).getString("msg"));

        // transfer_amount on the associate sums the two payments: 4 + 2.5 = 6.5.
        assertEquals(6.5, ((Number) mongoTemplate.getCollection("def_associate").findOne(new BasicDBObject("open_id", open)).get("transfer_amount")).doubleValue(), 0);
        JSONArray records = post("/mini/vip/transferRecordList", null, json("open_id", open, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals(2, records.size());
        assertEquals(6.5, records.getJSONObject(0).getDoubleValue("pay_amount") + records.getJSONObject(1).getDoubleValue("pay_amount"), 0);
        // Each record gets a 32-character payment_no, and the request's mini_appid is kept on the
        // record.
        assertEquals(32, records.getJSONObject(0).getString("payment_no").length());
        assertEquals(app, records.getJSONObject(1).getString("mini_appid"));
        // With 6.5 received and 6.5 withdrawn, nothing is left to withdraw.
        assertEquals(0.0, post("/mini/partnerInfo", null, json("open_id", open)).getJSONObject("data").getDoubleValue("can_commissions_amount"), 0);
    }

    @Test
    public void twoWithdrawalsAtOnceTakeTheCommissionOnce() throws Exception {
        String run = new ObjectId().toHexString(), open = "transfer_twice_" + run;
        mongoTemplate.getCollection("def_order_commission").insert(new BasicDBObject("order_id", "t4_" + run).append("share_first_open_id", open).append("first_commission", 4.0)
                .append("pay_status", "1").append("receipt_time", TimeUtils.getTime(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)));
        // Both calls ask for the whole 4.0 commission at the same moment.
        Callable<String> withdraw = () -> post("/mini/vip/transfer", null, json("open_id", open, "mini_appid", "transfer_app_" + run, "pay_amount", 4)).getString("status");
        // Two threads let the requests overlap. Exactly one must succeed and only one record may
        // be written.
        List<Future<String>> answers = Executors.newFixedThreadPool(2).invokeAll(Arrays.asList(withdraw, withdraw));
        assertEquals("[FAILED, SUCCESS]", sorted(Arrays.asList(answers.get(0).get(), answers.get(1).get())));
        assertEquals(1, mongoTemplate.getCollection("def_transfer_records").count(new BasicDBObject("open_id", open)));
    }

    @Test
    public void noMoreThan5000AndTenWithdrawalsADay() {
        String run = new ObjectId().toHexString(), open = "transfer_rich_" + run, app = "transfer_app_" + run;
        // 6000 received leaves more than the daily cap, so only the cap can refuse.
        mongoTemplate.getCollection("def_order_commission").insert(new BasicDBObject("order_id", "t3_" + run).append("share_first_open_id", open).append("first_commission", 6000.0)
                .append("pay_status", "1").append("receipt_time", TimeUtils.getTime(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)));
        // 4999 passes. Adding 2 would bring the day past 5000, so that request is refused and no
        // second record is written.
        JSONObject transfer = json("open_id", open, "mini_appid", app, "pay_amount", 4999);
        assertEquals("SUCCESS", post("/mini/vip/transfer", null, transfer).getString("status"));
        transfer.put("pay_amount", 2);
        assertEquals("\u5355\u65e5\u63d0\u73b0\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e5000\u5143\uff01", post("/mini/vip/transfer", null, transfer).getString("msg"));
        assertEquals(1, mongoTemplate.getCollection("def_transfer_records").count(new BasicDBObject("open_id", open)));

        // Under a new mini_appid, ten withdrawals of 1 succeed although the day's total for the
        // open_id reaches 5009, and the eleventh is refused. These expectations hold only when the
        // day's amount and count are tallied per mini_appid.
        transfer.put("mini_appid", app + "_2");
        transfer.put("pay_amount", 1);
        for (int i = 0; i < 10; i++) {
            assertEquals("SUCCESS", post("/mini/vip/transfer", null, transfer).getString("status"));
        }
        assertEquals("\u5355\u65e5\u63d0\u73b0\u6b21\u6570\u4e0d\u80fd\u5927\u4e8e10\u6b21\uff01", post("/mini/vip/transfer", null, transfer).getString("msg"));
    }
}
