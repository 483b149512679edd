/*
 * Covers the coupon features end to end through the HTTP API, then checks the Mongo collections
 * directly. Point exchange spends a member's points on a point coupon. Direct claiming, member
 * coupon lists and point records are tested too. On the back-office side it covers coupon type and
 * point coupon lists, product import from a spreadsheet, send tasks and coupon records. Before
 * each test, seed builds a separate world for the run: a corp with its mini app id and an admin,
 * two coupon types, three point coupons and two members. Most assertions depend on these seeded
 * numbers. The online type ends in 2099 and the common type ended in 2020. The rich member has 250
 * points and the poor member has 50. The cheap point coupon costs 100 points with a per-member
 * limit of 1. The dear one costs 500.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;


import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

/**
 * Coupons of the mini program, a member's coupons and points and the back office's
 * coupon management. Each test has its own corp, coupon types, point coupons and members.
 */
public class CouponJobsTest extends ApiTest {
    /**
     * Per-test ids set by seed: corp, app and admin; the two coupon type ids (online, common); the
     * two point coupon ids (cheap, dear); and the two vip ids (rich, poor).
     */
    String corp, app, admin, online, common, cheap, dear, rich, poor;

    @Before
    public void seed() {
        String run = new ObjectId().toHexString();
        corp = "coupon_corp_" + run;
        app = "coupon_app_" + run;
        admin = "coupon_admin_" + run;
        insert("def_corp", json("corp_code", corp, "mini_appid", app));
        // This user_name is what the back-office type list is expected to show as creator_name.
        insert("def_user", json("user_id", admin, "user_name", "Admin " + run, "corp_code", corp));
        // The created dates put the types in a fixed order. The tests expect the common type's
        // coupons to land among invalid coupons, which fits its end date of 2020-12-31.
        online = type("coupon ten off", "online", "2099-12-31", "2026-01-01 00:00:00");
        common = type("coupon free ship", "common", "2020-12-31", "2026-01-02 00:00:00");
        // The cheap coupon costs 100 points, has 2 left, and allows 1 per member. The dear one
        // costs 500, has 5 left, and has no per-member limit. The third point coupon has
        // show_miniapp "N", so the mini list leaves it out, and only the back-office filter finds
        // it.
        cheap = point(online, 100, 2, 1, "Y", "2026-01-01 00:00:00");
        dear = point(common, 500, 5, null, "Y", "2026-01-02 00:00:00");
        point(common, 10, 5, null, "N", "2026-01-03 00:00:00");
        // run.substring(18) is the last 6 hex characters of the run id. It keeps each run's phone
        // numbers, and so each card_id, distinct.
        rich = vip("13800000001" + run.substring(18), 250.0);
        poor = vip("13800000002" + run.substring(18), 50.0);
    }

    @Test
    public void miniProgramListsExchangesAndHandsOutCoupons() {
        // Only the two point coupons with show_miniapp "Y" are listed. The dear one, created a day
        // later, comes first, and each entry carries its coupon type.
        JSONArray list = post("/mini/couponList", null, json("mini_appid", app, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals(dear, list.getJSONObject(0).getString("id"));
        assertEquals("coupon ten off", list.getJSONObject(1).getJSONObject("couponType").getString("name"));

        // Rich starts with 250 points. Exchanging cheap leaves 250 - 100 = 150 points, drops
        // cheap's num from 2 to 1, and adds one online coupon.
        assertEquals("SUCCESS", post("/mini/usePoint", null, json("vip_id", rich, "id", cheap)).getString("status"));
        assertEquals(150.0, (Double) one("def_vip", "vip_id", rich).get("points"), 0);
        assertEquals(1, one("def_coupon_point", "_id", new ObjectId(cheap)).get("num"));
        assertEquals(1, count("def_coupon", json("vip_id", rich, "coupon_type_id", online)));

        // Claiming with num 2 adds two common coupons for poor without touching any points.
        JSONObject claim = json("vip_id", poor, "coupon_type_id", common, "time", "2026-12-17", "num", 2);
        assertEquals("SUCCESS", post("/mini/getCoupon", null, claim).getString("status"));
        assertEquals(2, count("def_coupon", json("vip_id", poor, "coupon_type_id", common)));
        // With num raised to 3, queryCoupon is expected to return three entries. The two already
        // claimed are marked Y and the third is marked N.
        claim.put("num", 3);
        JSONArray shown = post("/mini/queryCoupon", null, claim).getJSONObject("data").getJSONArray("list");
        assertEquals("[Y, Y, N]", strings(shown, "is_get").toString());
        assertEquals("coupon free ship", shown.getJSONObject(2).getString("name"));
    }

    @Test
    public void exchangeRules() {
        assertEquals("SUCCESS", post("/mini/usePoint", null, json("vip_id", rich, "id", cheap)).getString("status"));
        // A second exchange of cheap by the same member is refused, because cheap's useNum is 1.
        assertEquals("每位会员限兑1张。", post("/mini/usePoint", null, json("vip_id", rich, "id", cheap)).getString("msg"));
        // After the first exchange rich has 150 points, less than the 500 that dear costs.
        assertEquals("会员换券积分不够", post("/mini/usePoint", null, json("vip_id", rich, "id", dear)).getString("msg"));
        // Poor has 50 points, short of cheap's 100.
        assertEquals("会员换券积分不够", post("/mini/usePoint", null, json("vip_id", poor, "id", cheap)).getString("msg"));
        // gone has num 0. unsent has stock, but its coupon type was written with a null end_date.
        String gone = point(common, 10, 0, null, "Y", "2026-01-04 00:00:00");
        String unsent = point(type("coupon no end", "online", null, "2026-01-05 00:00:00"), 10, 1, null, "Y", "2026-01-05 00:00:00");
        // An exhausted point coupon is refused before any points are taken. Poor still has 50
        // afterwards.
        assertEquals("优惠券已兑完", post("/mini/usePoint", null, json("vip_id", poor, "id", gone)).getString("msg"));
        assertEquals(50.0, (Double) one("def_vip", "vip_id", poor).get("points"), 0);
        // The exchange of unsent fails. The next assertions show that its num stays 1, no point
        // record is written and poor's points stay 50.
        assertEquals("兑换失败", post("/mini/usePoint", null, json("vip_id", poor, "id", unsent)).getString("msg"));
        assertEquals("[0, 1, 0]", "[" + one("def_coupon_point", "_id", new ObjectId(gone)).get("num") + ", "
                + one("def_coupon_point", "_id", new ObjectId(unsent)).get("num") + ", " + count("def_vip_point_record", json("vip_id", poor)) + "]");
        assertEquals(50.0, (Double) one("def_vip", "vip_id", poor).get("points"), 0);
        assertEquals(1, count("def_vip", json("vip_id", rich)));
        // A claim with num 0 draws the all-claimed message.
        JSONObject none = json("vip_id", poor, "coupon_type_id", common, "time", "2026-12-17", "num", 0);
        assertEquals("优惠券已领完", post("/mini/getCoupon", null, none).getString("msg"));
    }

    @Test
    public void memberSeesCouponsAndPointRecords() {
        // Rich gets one online coupon by exchange and one common coupon by claim. Only the
        // exchange costs points.
        post("/mini/usePoint", null, json("vip_id", rich, "id", cheap));
        post("/mini/getCoupon", null, json("vip_id", rich, "coupon_type_id", common, "time", "2026-12-17", "num", 1));
        JSONObject coupons = post("/mini/vip/getCouponList", null, json("vip_id", rich)).getJSONObject("data");
        assertEquals("[coupon ten off]", strings(coupons.getJSONArray("coupon_can_use"), "name").toString());
        // The common coupon falls in the invalid list with status "3", while the online one is
        // usable.
        assertEquals("[3]", strings(coupons.getJSONArray("coupon_invalid"), "status").toString());

        JSONObject records = post("/mini/vip/getPointsRecords", null, json("vip_id", rich, "page_num", 0, "page_size", 10)).getJSONObject("data");
        assertEquals("1", records.getString("count"));
        // The single record is the exchange, an adjustment of -100. The claim in this test writes
        // no point record.
        assertEquals(-100.0, records.getJSONArray("list").getJSONObject(0).getDoubleValue("adjust_point"), 0);
        assertEquals("0", post("/mini/vip/getPointsRecords", null, json("vip_id", poor, "page_num", 0, "page_size", 10)).getJSONObject("data").getString("count"));
    }

    @Test
    public void backOfficeListsTypesPointCouponsAndProducts() throws Exception {
        // A session with role R4000 may use the back-office coupon endpoints. The guide session at
        // the end of this test may not.
        String cookie = session(admin, corp, "R4000");
        // Only the online type matches type "online".
        JSONObject types = post("/coupon/couponTypeList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray(), "type", "online")).getJSONObject("data");
        assertEquals("[coupon ten off]", strings(types.getJSONArray("list"), "name").toString());
        // creator_name is looked up from def_user by the type's creator_id.
        assertEquals(types.getJSONArray("list").getJSONObject(0).getString("creator_name"), one("def_user", "user_id", admin).get("user_name"));
        // verify_day is written directly. Only the common type's date, 2026-03-01, falls inside
        // the filter range from February to December below.
        mongoTemplate.getCollection("def_coupon_type").update(new BasicDBObject("_id", new ObjectId(online)), new BasicDBObject("$set", new BasicDBObject("verify_day", "2026-01-05")));
        mongoTemplate.getCollection("def_coupon_type").update(new BasicDBObject("_id", new ObjectId(common)), new BasicDBObject("$set", new BasicDBObject("verify_day", "2026-03-01")));
        JSONArray days = JSON.parseArray("[{\"screen_key\":\"verify_day\",\"screen_value\":{\"start\":\"2026-02-01\",\"end\":\"2026-12-31\"}}]");
        types = post("/coupon/couponTypeList", cookie, json("page_num", 0, "page_size", 10, "filter", days)).getJSONObject("data");
        assertEquals("[coupon free ship]", strings(types.getJSONArray("list"), "name").toString());
        // The show_miniapp "N" filter returns the hidden point coupon, worth 10 points, with its
        // type joined in as couponInfo.
        JSONArray filter = JSON.parseArray("[{\"screen_key\":\"show_miniapp\",\"screen_value\":\"N\"}]");
        JSONArray points = post("/coupon/searchCouponPoint", cookie, json("page_num", 0, "page_size", 10, "filter", filter)).getJSONObject("data").getJSONArray("list");
        assertEquals(10.0, points.getJSONObject(0).getDoubleValue("points"), 0);
        assertEquals("coupon free ship", points.getJSONObject(0).getJSONObject("couponInfo").getString("name"));

        // corp.substring(21) is the last 15 hex characters of the run id. It makes this run's
        // product numbers unique.
        String no = "COUPON-" + corp.substring(21);
        post("/product/addProduct", cookie, json("product_no", no + "-1", "product_name", "coupon Shirt",
                "product_image_url", JSON.parseArray("[{\"image_url\":\"http://127.0.0.1:18090/oss/coupon/p1.png\"}]")));
        post("/product/addProduct", cookie, json("product_no", no + "-2", "product_name", "coupon Hat"));
        // Both products come back but their order isn't fixed, so the shirt's index is found by
        // name.
        JSONArray products = post("/coupon/getCorpProducts", cookie, json("page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        int shirt = strings(products, "product_name").indexOf("coupon Shirt");
        assertEquals(2, products.size());
        assertEquals(0, products.getJSONObject(shirt).getJSONArray("product_image_url").getJSONObject(0).getString("image_url").indexOf("http://127.0.0.1:18090/oss/coupon/p1.png?auth_key="));

        // Of the three product numbers, the one ending in -none matches no product. The import
        // stores two rows under the returned table id and reports success_count 2.
        JSONObject imported = upload(cookie, sheet(false, no + "-1", no + "-2", no + "-none"));
        String table = imported.getJSONObject("data").getString("id");
        assertEquals(2, count("def_coupon_product", json("table_id", table)));
        assertEquals(2, imported.getJSONObject("data").getIntValue("success_count"));
        // Bytes that aren't a workbook draw the import-failure message.
        assertEquals("导入失败", upload(cookie, "no workbook".getBytes()).getString("msg"));
        // Each imported row keeps the product_no alongside the matched product_id.
        assertEquals(no + "-1", one("def_coupon_product", "product_id", products.getJSONObject(shirt).getString("product_id")).get("product_no"));
        // Here only the first column repeats, since every row holds "x" while the product numbers
        // differ. That alone draws the duplicate-value message.
        assertEquals("：Execl中款号存在重复值", upload(cookie, sheet(true, no + "-1", no + "-2")).getString("msg"));
        assertEquals("权限不足", post("/coupon/couponTypeList", session(admin, corp, "guide"), json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getString("msg"));
    }

    @Test
    public void sendTasksSendNowOrAreScheduledAtTheirDate() {
        String cookie = session(admin, corp, "R4000");
        // Target type "1" names the vips directly. Without send_time the task sends at once: each
        // of the two vips gets one coupon with channel initiative and the task's id as
        // activity_id, and the task's status becomes "1". The key "reamrk" is sent as it stands.
        JSONObject now = json("coupon_type_array", JSON.parseArray("[{\"ct_id\":\"" + online + "\",\"count\":1}]"),
                "target_vip_type", "1", "target_vip_ids", JSON.parseArray("[\"" + rich + "\",\"" + poor + "\"]"), "reamrk", "now");
        String sent = post("/coupon/addSendCouponTask", cookie, now).getJSONObject("data").getString("message");
        assertEquals(2, count("def_coupon", json("activity_id", sent, "channel_code", "initiative")));
        assertEquals("1", one("def_send_coupon_task", "_id", new ObjectId(sent)).get("status"));

        // Target type "3" picks vips by screen conditions, here poor's phone. A send_time gives a
        // scheduled task.
        JSONObject later = json("coupon_type_array", JSON.parseArray("[{\"ct_id\":\"" + online + "\",\"count\":2}]"),
                "target_vip_type", "3", "target_vip", JSON.parseArray("[{\"is_exclude\":\"N\",\"condition\":[{\"screen_key\":\"vip_phone\",\"screen_value\":\"" + one("def_vip", "vip_id", poor).get("vip_phone") + "\"}]}]"),
                "send_time", "2099-01-15 10:30:00");
        // A future send_time creates a def_job with a Quartz-style cron. It reads seconds 0,
        // minute 30, hour 10, day 15, month 1, no weekday, and year 2099. No coupons are sent yet.
        String task = post("/coupon/addSendCouponTask", cookie, later).getJSONObject("data").getString("message");
        DBObject job = one("def_job", "job_id", task);
        assertEquals("0 30 10 15 1 ? 2099", ((DBObject) job.get("recurrence")).get("cron"));
        assertEquals("sendCoupon" + task, job.get("trigger_id"));
        assertEquals(0, count("def_coupon", json("activity_id", task)));

        // Editing send_time rewrites the cron in place: 08:00:00 on 1 February becomes "0 0 8 1 2
        // ? 2099".
        assertEquals("SUCCESS", post("/coupon/editSendCouponTask", cookie, json("id", task, "send_time", "2099-02-01 08:00:00")).getString("status"));
        assertEquals("0 0 8 1 2 ? 2099", ((DBObject) one("def_job", "job_id", task).get("recurrence")).get("cron"));
        assertEquals("2099-02-01 08:00:00", post("/coupon/sendCouponTask", cookie, json("id", task)).getJSONObject("data").getJSONObject("message").getString("send_time"));

        // Calling the job endpoint without a cookie sends the task now. Poor receives the task's
        // count of 2 coupons.
        assertEquals("SUCCESS", post("/coupon/sendCouponJob", null, json("id", task)).getString("status"));
        assertEquals(2, count("def_coupon", json("activity_id", task, "vip_id", poor)));
        JSONArray tasks = post("/coupon/sendCouponTaskList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        assertEquals("[1, 1]", strings(tasks, "status").toString());
        // Both tasks end with status "1" and a target_count of 2.
        assertEquals("[2, 2]", strings(tasks, "target_count").toString());
    }

    @Test
    public void sendTaskRules() {
        String cookie = session(admin, corp, "R4000");
        JSONObject task = json("coupon_type_array", JSON.parseArray("[{\"ct_id\":\"" + online + "\",\"count\":1}]"),
                "target_vip_type", "1", "target_vip_ids", JSON.parseArray("[\"" + rich + "\"]"), "send_time", "2020-01-01 00:00:00");
        // A send_time in the past is refused.
        assertEquals("定时发送时间小于当前时间", post("/coupon/addSendCouponTask", cookie, task).getString("msg"));
        // A leader session with a team is refused, because only a corp administrator may create
        // send tasks.
        assertEquals("只有企业管理员才可以创建发券任务", post("/coupon/addSendCouponTask", session(admin, corp, "leader", "coupon_team"), task).getString("msg"));
        task.put("send_time", "2099-03-01 09:00:00");
        String waiting = post("/coupon/addSendCouponTask", cookie, task).getJSONObject("data").getString("message");
        // Deleting a waiting task also removes its def_job. The next two lookups of that id both
        // get the not-found message.
        assertEquals("SUCCESS", post("/coupon/delSendCouponTask", cookie, json("id", waiting)).getString("status"));
        assertNull(one("def_job", "job_id", waiting));
        assertEquals("券不存在", post("/coupon/sendCouponTask", cookie, json("id", waiting)).getString("msg"));
        assertEquals("券不存在", post("/coupon/sendCouponJob", null, json("id", waiting)).getString("msg"));
        // Without send_time the task is sent at once, and a sent task can't be deleted.
        task.remove("send_time");
        String sent = post("/coupon/addSendCouponTask", cookie, task).getJSONObject("data").getString("message");
        assertEquals("发券中，不可删除", post("/coupon/delSendCouponTask", cookie, json("id", sent)).getString("msg"));
        task.put("send_time", "2099-03-01 09:00:00");
        String cleared = post("/coupon/addSendCouponTask", cookie, task).getJSONObject("data").getString("message");
        // Clearing send_time on a scheduled task sends it right away and removes its job.
        assertEquals("SUCCESS", post("/coupon/editSendCouponTask", cookie, json("id", cleared, "send_time", "")).getString("status"));
        assertEquals(1, count("def_coupon", json("activity_id", cleared)));
        assertNull(one("def_job", "job_id", cleared));
    }

    @Test
    public void couponRecordsAreListedAndWithdrawn() {
        String cookie = session(admin, corp, "R4000");
        // Two coupon types sent to two vips write four coupon records.
        JSONObject task = json("coupon_type_array", JSON.parseArray("[{\"ct_id\":\"" + online + "\",\"count\":1},{\"ct_id\":\"" + common + "\",\"count\":1}]"),
                "target_vip_type", "1", "target_vip_ids", JSON.parseArray("[\"" + rich + "\",\"" + poor + "\"]"));
        post("/coupon/addSendCouponTask", cookie, task);
        // Filtering by poor's phone finds poor's two coupons.
        JSONArray byPhone = records(cookie, "vip_phone", one("def_vip", "vip_id", poor).get("vip_phone"));
        assertEquals(2, byPhone.size());
        // The filter value "1" returns only the two online coupons, not the common ones whose type
        // ended in 2020.
        JSONArray valid = records(cookie, "is_invalid", "1");
        assertEquals("[coupon ten off, coupon ten off]", strings(valid, "coupon_type_name").toString());
        // "free ship" matches the type name "coupon free ship" in part, and finds both common
        // coupons.
        assertEquals(2, records(cookie, "coupon_type_name", "free ship").size());

        String id = valid.getJSONObject(0).getString("id");
        assertEquals("只有企业管理员才可以删除", post("/coupon/delCouponRecord", session(admin, corp, "guide"), json("id", id)).getString("msg"));
        // Deleting a record only sets is_active to "N", and the record then drops out of the list.
        assertEquals("SUCCESS", post("/coupon/delCouponRecord", cookie, json("id", id)).getString("status"));
        assertEquals("N", one("def_coupon", "_id", new ObjectId(id)).get("is_active"));
        assertEquals(1, records(cookie, "is_invalid", "1").size());
        String used = valid.getJSONObject(1).getString("id");
        // Setting status "1" directly marks the coupon as in use, and deletion is then refused.
        mongoTemplate.getCollection("def_coupon").update(new BasicDBObject("_id", new ObjectId(used)), new BasicDBObject("$set", new BasicDBObject("status", "1")));
        assertEquals("券在使用中，不可删除", post("/coupon/delCouponRecord", cookie, json("id", used)).getString("msg"));
    }

    /**
     * Lists coupon records through a single screen condition, on the first page of up to 20.
     */
    JSONArray records(String cookie, String key, Object value) {
        JSONArray filter = new JSONArray();
        filter.add(json("screen_key", key, "screen_value", value));
        return post("/coupon/couponRecordList", cookie, json("page_num", 0, "page_size", 20, "filter", filter)).getJSONObject("data").getJSONArray("list");
    }

    /**
     * Sends the bytes as a file named products.xls to the product import.
     */
    JSONObject upload(String cookie, byte[] xls) {
        return postFile("/coupon/inputCouponProduct", cookie, "products.xls", xls);
    }

    /**
     * Builds an xls with the header row "no" and "product_no" and one row for each product number.
     * The first column holds the row index, or "x" on every row when sameFirstColumn is set. The
     * duplicate check above relies on that.
     */
    static byte[] sheet(boolean sameFirstColumn, String... productNos) throws Exception {
        String[][] rows = new String[productNos.length][];
        for (int i = 0; i < productNos.length; i++) {
            rows[i] = new String[] {sameFirstColumn ? "x" : "" + i, productNos[i]};
        }
        return xls(new String[] {"no", "product_no"}, rows);
    }

    /**
     * Adds an active coupon type of the run's corp, created by the admin, with no teams. It starts
     * on 2020-01-01 and ends on endDate, which may be null. Its id is used both as _id and as
     * coupon_type_id.
     */
    String type(String name, String useType, String endDate, String created) {
        String id = new ObjectId().toHexString();
        insert("def_coupon_type", json("_id", new ObjectId(id), "coupon_type_id", id, "name", name, "use_type", useType, "corp_code", corp,
                "is_active", "Y", "begin_date", "2020-01-01", "end_date", endDate, "creator_id", admin, "created_date", created, "team_array", new ArrayList<>()));
        return id;
    }

    /**
     * Adds an active point coupon that runs from 2020 to 2099. useNum may be null, as for dear,
     * and shown is stored as show_miniapp. The new _id is returned in hex.
     */
    String point(String typeId, double points, int num, Integer useNum, String shown, String created) {
        ObjectId id = new ObjectId();
        insert("def_coupon_point", json("_id", id, "coupon_type_id", typeId, "points", points, "num", num, "useNum", useNum, "begin_date", "2020-01-01",
                "end_date", "2099-12-31", "show_miniapp", shown, "corp_code", corp, "is_active", "Y", "created_date", created));
        return id.toHexString();
    }

    /**
     * Adds an active, non-group member of the run's corp with the given phone and points. Its
     * card_id is derived from the phone.
     */
    String vip(String phone, double points) {
        String id = "coupon_vip_" + new ObjectId().toHexString();
        insert("def_vip", json("vip_id", id, "vip_phone", phone, "card_id", "card_" + phone, "points", points, "corp_code", corp,
                "user_id", admin, "is_active", "Y", "is_group_vip", "N"));
        return id;
    }
}
