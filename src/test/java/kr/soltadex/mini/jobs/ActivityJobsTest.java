/*
 * Drives the activity features end to end over HTTP and checks both the JSON answers and what
 * lands in MongoDB. Before each test, `seed` builds a fresh corp with one team, one user, two
 * products sold by that team and two vips, and signs that user in. Each test then adds activities
 * through `addActivity` and calls `mini` (no cookie) or `back` (with the cookie). Scheduling is
 * checked through `cron`, which reads the `def_job` document named after the job and the record
 * id.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.mini.ApiTest;
import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activities and appointments of the mini program and the back office's activity management.
 */
public class ActivityJobsTest extends ApiTest {
    /**
     * `PAST` lies before now, so an activity starting then runs at once: it gets `activity_status`
     * "1" and no `startActivity` job. Every `addActivity` ends at `END`, which gives the cron "0 0
     * 0 31 12 ? 2099".
     */
    static final String PAST = "2020-01-01 00:00:00", END = "2099-12-31 00:00:00";

    /**
     * Used only in the invite test, to place a WeChat profile under the key "wx_" + mini appid +
     * "_" + open id before the phone binding.
     */
    @Autowired
    RedisClient redisClient;

    /**
     * `run` comes from a new ObjectId per test and prefixes every id, theme, name and phone, so
     * tests sharing one database never see each other's data. `team` is the hex id of the corp
     * team.
     */
    String run, corp, app, team, cookie;

    /**
     * JUnit runs this before every test, so each test starts from its own corp.
     */
    @Before
    public void seed() {
        run = "activity" + new ObjectId();
        corp = run + "_corp";
        app = run + "_app";
        team = new ObjectId().toString();
        // The mini program calls find the corp through this `mini_appid`, as `activityList` does
        // when it is sent `app`.
        insert("def_corp", json("corp_code", corp, "mini_appid", app, "is_active", "Y"));
        // The corp team's leader and only member is the signed-in user `run_u`.
        insert("def_team", json("_id", new ObjectId(team), "name", run + " team", "corp_code", corp, "is_active", "Y", "is_corp", "Y",
                "leader", run + "_u", "members", Arrays.asList(run + "_u")));
        insert("def_user", json("user_id", run + "_u", "phone", run + "_phone", "corp_code", corp, "is_active", "Y"));
        // With i = 1 and 2 this creates `_p1` at price 10.0 and `_p2` at 20.0, both linked to the
        // team with status "1". It also creates vips `_v1` and `_v2` with phones `_phone1` and
        // `_phone2`, both owned by `run_u`.
        for (int i = 1; i <= 2; i++) {
            insert("def_product", json("product_id", run + "_p" + i, "product_name", "product " + i, "product_price", 10.0 * i, "corp_code", corp,
                    "product_image_url", Arrays.asList(new BasicDBObject("image_url", "http://img/" + i)), "is_active", "Y"));
            insert("def_team_product", json("team_id", team, "product_id", run + "_p" + i, "status", "1"));
            insert("def_vip", json("vip_id", run + "_v" + i, "vip_name", "vip " + i, "vip_phone", run + "_phone" + i, "user_id", run + "_u",
                    "corp_code", corp, "is_active", "Y"));
        }
        // This cookie carries role R4000 and the corp team; every `back` call and the other
        // cookie-bearing posts sign in with it.
        cookie = session(run + "_u", corp, "R4000", team);
    }

    /** Adds an activity through the back office and gives its id. */
    String addActivity(String theme, String type, String start, String product, Object... more) {
        // Defaults for every activity: one product, no extra teams, shown in the mini program, a
        // 24 effective duration and `people_limit` 2. That limit is why a group is full once two
        // vips have joined.
        JSONObject body = json("user_id", run + "_u", "activity_theme", run + theme, "activity_type", type, "start_time", start, "end_time", END,
                "products", JSONArray.parseArray("[{\"product_id\":\"" + run + product + "\"}]"), "team_array", new JSONArray(),
                "can_mini_show", "Y", "corp_code", corp, "effective_duration", "24", "people_limit", 2);
        // The extra pairs are put after the defaults, so they replace them, as the seckill test
        // does with its own `products` list.
        for (int i = 0; i < more.length; i += 2) {
            body.put((String) more[i], more[i + 1]);
        }
        assertEquals("SUCCESS", post("/activity/addActivity", cookie, body).getString("status"));
        // The answer carries no id, so the id is read back from `def_activity` by theme. The run
        // prefix keeps the theme unique unless one test reuses a theme.
        return one("def_activity", "activity_theme", run + theme).get("_id").toString();
    }

    /**
     * Mini program calls go without a cookie.
     */
    JSONObject mini(String path, Object... keyValues) {
        return post("/mini/" + path, null, json(keyValues));
    }

    /**
     * Back-office calls under `/activity/` carry the seeded user's cookie.
     */
    JSONObject back(String path, Object... keyValues) {
        return post("/activity/" + path, cookie, json(keyValues));
    }

    /**
     * Jobs are stored under the job name followed by an id, such as "startActivity" + activity id.
     * Null means no such job, which is how the tests check that a job was never made or was
     * removed.
     */
    String cron(String job) {
        DBObject found = one("def_job", "_id", job);
        return found == null ? null : ((DBObject) found.get("recurrence")).get("cron").toString();
    }

    @Test
    public void miniListsShownRunningActivitiesOfItsCorpAndDetailsThem() {
        // Of the four activities, only `group` and `appointment` are running and shown: `future`
        // starts in 2098 and `hidden` is switched off below.
        String group = addActivity("group", "group", PAST, "_p1");
        String appointment = addActivity("appointment", "appointment", PAST, "_p2");
        addActivity("future", "seckill", "2098-01-01 00:00:00", "_p1");
        String hidden = addActivity("hidden", "group", PAST, "_p2");
        // Hides by `activity_id`; the next line hides again through a filter on the theme with an
        // empty `created_date` value, and both calls must succeed.
        assertEquals("SUCCESS", back("setShow", "activity_id", hidden, "can_mini_show", "N").getString("status"));
        assertEquals("SUCCESS", back("setShow", "filter", JSONArray.parseArray("[{\"screen_key\":\"activity_theme\",\"screen_value\":\"" + run + "hidden\"},{\"screen_key\":\"created_date\",\"screen_value\":\"\"}]"), "can_mini_show", "N").getString("status"));

        JSONObject all = mini("activityList", "mini_appid", app, "page_num", 0, "page_size", 10).getJSONObject("data");
        // A count of "2" shows that both the not-yet-started seckill and the hidden group are left
        // out.
        assertEquals("2", all.getString("count"));
        JSONObject only = mini("activityList", "mini_appid", app, "page_num", 0, "page_size", 10, "type", "appointment").getJSONObject("data");
        assertEquals(appointment, only.getJSONArray("list").getJSONObject(0).getString("activity_id"));
        // In the list, `products` is a single object for the first product; in the detail below,
        // it is an array.
        assertEquals("product 2", only.getJSONArray("list").getJSONObject(0).getJSONObject("products").getString("product_name"));

        // Passing `vip_id` makes the detail add that vip's name.
        JSONObject detail = mini("activityDetail", "vip_id", run + "_v1", "activity_id", group).getJSONObject("data").getJSONObject("info");
        assertEquals(run + "group", detail.getString("activity_theme"));
        assertEquals("vip 1", detail.getString("vip_name"));
        assertEquals("product 1", detail.getJSONArray("products").getJSONObject(0).getString("product_name"));
        assertEquals("SUCCESS", back("terminate", "id", group).getString("status"));
        // Once terminated, the detail answers only with the message checked here.
        assertEquals("活动已结束", mini("activityDetail", "activity_id", group).getString("msg"));
    }

    @Test
    public void vipsBookAnAppointmentAndListIt() {
        String activity = addActivity("appointment", "appointment", PAST, "_p2");
        // Appointment time and remark are stored as sent and come back unchanged from
        // `recordsInfo` below.
        String first = mini("createAppointmentRecord", "vip_id", run + "_v1", "activity_id", activity, "appointment_time", "2099-01-10 15:00:00",
                "remark", "size M").getJSONObject("data").getString("record_id");
        mini("createAppointmentRecord", "vip_id", run + "_v2", "activity_id", activity, "appointment_time", "2099-01-11 10:00:00");
        // The same vip booking the same activity again is refused, and so is an unknown vip.
        assertEquals("您已预约过该活动", mini("createAppointmentRecord", "vip_id", run + "_v1", "activity_id", activity).getString("msg"));
        assertEquals("用户信息有误", mini("createAppointmentRecord", "vip_id", run + "_nobody", "activity_id", activity).getString("msg"));
        String group = addActivity("group", "group", PAST, "_p1");
        // A group activity cannot take appointments; it is answered as if it did not exist.
        assertEquals("活动不存在", mini("createAppointmentRecord", "vip_id", run + "_v1", "activity_id", group).getString("msg"));

        // Only `_v1`'s own record comes back, with its activity embedded.
        JSONArray records = mini("recordsByVip", "vip_id", run + "_v1").getJSONObject("data").getJSONArray("records");
        assertEquals(1, records.size());
        assertEquals("2099-01-10 15:00:00", records.getJSONObject(0).getString("appointment_time"));
        assertEquals(run + "appointment", records.getJSONObject(0).getJSONObject("activity").getString("activity_theme"));
        JSONObject info = mini("recordsInfo", "record_id", first).getJSONObject("data").getJSONObject("info");
        assertEquals("vip 1", info.getString("vip_name"));
        assertEquals("size M", info.getString("remark"));
        assertEquals("0", info.getString("status"));
        assertEquals("预约记录不存在", mini("recordsInfo", "record_id", new ObjectId().toString()).getString("msg"));
        // Both an unknown record id and no record id at all give the same message.
        assertEquals("预约记录不存在", mini("recordsInfo").getString("msg"));
    }

    @Test
    public void appointmentsAreChangedUntilVerifiedOrCancelled() {
        String activity = addActivity("appointment", "appointment", PAST, "_p2");
        String first = mini("createAppointmentRecord", "vip_id", run + "_v1", "activity_id", activity).getJSONObject("data").getString("record_id");
        String second = mini("createAppointmentRecord", "vip_id", run + "_v2", "activity_id", activity).getJSONObject("data").getString("record_id");

        // `changeRecord` needs the vip who owns the record: `_v2` changing `_v1`'s record is told
        // it does not exist.
        assertEquals("预约记录不存在", mini("changeRecord", "record_id", first, "vip_id", run + "_v2", "remark", "x").getString("msg"));
        assertEquals("SUCCESS", mini("changeRecord", "record_id", first, "vip_id", run + "_v1", "appointment_time", "2099-02-01 09:00:00").getString("status"));
        // Changing and verifying through the back office use the cookie, and the verifier stored
        // below is the signed-in user.
        assertEquals("SUCCESS", post("/mini/updateReservation", cookie, json("record_id", first, "remark", "call first")).getString("status"));
        assertEquals("SUCCESS", post("/mini/verfityActivity", cookie, json("record_id", first)).getString("status"));
        DBObject verified = one("def_activity_join_record", "_id", new ObjectId(first));
        assertEquals("2099-02-01 09:00:00", verified.get("appointment_time"));
        assertEquals("call first", verified.get("remark"));
        assertEquals("1", verified.get("status"));
        assertEquals(run + "_u", verified.get("verifier_id"));
        // The activity detail's `success_record` counts verified appointments: one so far.
        assertEquals(1, mini("activityDetail", "activity_id", activity).getJSONObject("data").getJSONObject("info").getIntValue("success_record"));

        // A verified record can be neither verified again nor changed. Cancelling with status
        // "-1", as done to the second record, blocks verification the same way.
        assertEquals("该预约已核销", post("/mini/verfityActivity", cookie, json("record_id", first)).getString("msg"));
        assertEquals("预约已核销或已取消，不可修改", mini("changeRecord", "record_id", first, "vip_id", run + "_v1", "remark", "y").getString("msg"));
        mini("changeRecord", "record_id", second, "vip_id", run + "_v2", "status", "-1");
        assertEquals("该预约已取消", post("/mini/verfityActivity", cookie, json("record_id", second)).getString("msg"));
    }

    @Test
    public void addingAnActivitySchedulesItsStartAndEnd() {
        // The cron fields are second, minute, hour, day, month, ? and year. So a start of
        // 2098-01-01 10:00:00 becomes "0 0 10 1 1 ? 2098".
        String seckill = addActivity("seckill", "seckill", "2098-01-01 10:00:00", "_p1");
        assertEquals("0 0 10 1 1 ? 2098", cron("startActivity" + seckill));
        assertEquals("0 0 0 31 12 ? 2099", cron("endActivity" + seckill));
        // A presell also schedules its rest window. For example, 20:30 on 2099-12-31 becomes "0 30
        // 20 31 12 ? 2099".
        String presell = addActivity("presell", "presell", "2098-01-01 10:00:00", "_p1", "rest_start_time", "2099-12-31 10:00:00",
                "rest_end_time", "2099-12-31 20:30:00");
        assertEquals("0 0 10 31 12 ? 2099", cron("restStartTime" + presell));
        assertEquals("0 30 20 31 12 ? 2099", cron("restEndTime" + presell));
        // Starting in the past means no start job and the activity stored already running.
        String running = addActivity("running", "group", PAST, "_p1");
        assertNull(cron("startActivity" + running));
        assertEquals("1", one("def_activity", "_id", new ObjectId(running)).get("activity_status"));
        // An end before the start is refused before anything else in the body is checked.
        assertEquals("活动结束时间必须大于开始时间", post("/activity/addActivity", cookie, json("user_id", run + "_u", "activity_type", "seckill",
                "start_time", END, "end_time", PAST)).getString("msg"));
    }

    @Test
    public void activitiesAreEditedShownAndRemovedByTheirRules() {
        String future = addActivity("future", "seckill", "2098-01-01 10:00:00", "_p1");
        // `creator_id` "other" is sent in the edit. Later in this test, `other` is still refused
        // removal as not the creator, while `run_u` may remove it.
        JSONObject info = json("activity_theme", run + "renamed", "start_time", "2098-02-01 10:00:00", "end_time", "2099-06-01 00:00:00", "creator_id", "other");
        assertEquals("SUCCESS", post("/activity/editActivity", cookie, json("id", future, "user_id", run + "_u", "info", info)).getString("status"));
        // Editing the dates reschedules both jobs: 2098-02-01 10:00 gives "0 0 10 1 2 ? 2098".
        assertEquals("0 0 10 1 2 ? 2098", cron("startActivity" + future));
        assertEquals("0 0 0 1 6 ? 2099", cron("endActivity" + future));
        JSONObject shown = back("activityInfo", "id", future).getJSONObject("data").getJSONObject("info");
        assertEquals(run + "renamed", shown.getString("activity_theme"));
        assertEquals("product 1", shown.getJSONArray("products").getJSONObject(0).getString("product_name"));
        // For an unknown id, `data.info` holds the error text instead of an object.
        assertEquals("活动不存在", back("activityInfo", "id", new ObjectId().toString()).getJSONObject("data").getString("info"));

        String running = addActivity("running", "group", PAST, "_p1");
        // A running activity can be neither edited nor removed.
        assertEquals("活动执行中，不可以修改", post("/activity/editActivity", cookie, json("id", running, "user_id", run + "_u", "info", info)).getString("msg"));
        assertEquals("活动执行中，不可以删除", post("/activity/removeActivity", cookie, json("id", running, "user_id", run + "_u")).getString("msg"));
        assertEquals("只有活动创建人，才可以删除", post("/activity/removeActivity", cookie, json("id", future, "user_id", "other")).getString("msg"));
        // A staff user of the same corp, and the right user signed in to another corp, each set 0
        // activities. The flag stays "Y", as checked below.
        assertEquals("成功设置0条", post("/activity/setShow", session("other", corp, "staff"), json("activity_id", future, "can_mini_show", "N"))
                .getJSONObject("data").getString("message"));
        assertEquals("成功设置0条", post("/activity/setShow", session(run + "_u", "other_corp", "R4000"), json("activity_id", future, "can_mini_show", "N"))
                .getJSONObject("data").getString("message"));
        assertEquals("Y", one("def_activity", "_id", new ObjectId(future)).get("can_mini_show"));
        // Removal is soft: the document stays with `is_active` "N`", and both scheduled jobs are
        // deleted.
        assertEquals("SUCCESS", post("/activity/removeActivity", cookie, json("id", future, "user_id", run + "_u")).getString("status"));
        assertEquals("N", one("def_activity", "_id", new ObjectId(future)).get("is_active"));
        assertNull(cron("startActivity" + future));
        assertNull(cron("endActivity" + future));
    }

    @Test
    public void teamsSeeTheActivitiesOfTheirProducts() {
        String child = new ObjectId().toString();
        // The child team points to the corp team through `def_team_child` and sells only `_p2`.
        insert("def_team", json("_id", new ObjectId(child), "name", run + " child", "corp_code", corp, "is_active", "Y"));
        insert("def_team_child", json("from_team_id", child, "to_team_id", team, "is_active", "Y"));
        insert("def_team_product", json("team_id", child, "product_id", run + "_p2", "status", "1"));
        // The products go as one comma-separated string. Only the child team is returned, since
        // the corp team itself is not listed.
        JSONArray teams = back("getChildTeamByProduct", "team_id", team, "product_id", run + "_p1," + run + "_p2").getJSONObject("data").getJSONArray("list");
        assertEquals(1, teams.size());
        assertEquals(run + " child", teams.getJSONObject(0).getString("name"));
        assertEquals("请先选择活动商品", back("getChildTeamByProduct", "team_id", team).getString("msg"));

        String group = addActivity("group", "group", PAST, "_p1");
        addActivity("seckill", "seckill", "2098-01-01 10:00:00", "_p2");
        JSONObject list = back("activityListByTeam", "team_id", team, "user_id", run + "_u", "page_num", 0, "page_size", 10, "search_value", run)
                .getJSONObject("data");
        assertEquals("2", list.getString("count"));
        // In team lists, `activity_type` comes back as a display label rather than the stored
        // "seckill".
        assertTrue(list.getJSONArray("list").toJSONString().contains("\"activity_type\":\"限时抢购\""));
        JSONObject info = back("activityInfoByTeam", "team_id", team, "user_id", run + "_u", "activity_id", group).getJSONObject("data").getJSONObject("info");
        assertEquals("product 1", info.getJSONArray("products").getJSONObject(0).getString("product_name"));
        // "%3D" is a URL-encoded "=", so the share link carries "aid=" followed by the activity id
        // inside an encoded query.
        assertTrue(info.getString("share_url").contains("aid%3D" + group));
    }

    /** An order of the vip for the activity, through the mini program. */
    String order(String vip, String activity, String record) {
        JSONObject item = json("product_id", run + "_p1", "num", 1);
        return post("/mini/createOrder", null, json("vip_id", run + vip, "user_id", run + "_u", "team_id", team, "activity_id", activity,
                "record_id", record, "orderItem", Arrays.asList(item))).getJSONObject("data").getString("order_id");
    }

    @Test
    public void vipsJoinAGroupUntilItIsFull() {
        String activity = addActivity("group", "group", PAST, "_p1");
        // Before ordering, the check passes; once an order exists, the check returns that order's
        // id instead.
        assertEquals("SUCCESS", back("checkActivityOrder", "activity_id", activity, "vip_id", run + "_v1").getString("status"));
        String first = order("_v1", activity, null);
        assertEquals(first, back("checkActivityOrder", "activity_id", activity, "vip_id", run + "_v1").getJSONObject("data").getString("id"));
        // Joining with the paid order creates the group record and schedules its `endGroup` job.
        assertEquals("SUCCESS", back("createActivityJoinRecord", "order_id", first, "vip_id", run + "_v1").getString("status"));
        String record = one("def_activity_join_record", "activity_id", activity).get("_id").toString();
        assertNotNull(cron("endGroup" + record));

        // Checking into an existing group schedules an `unlock` job for the record. That job holds
        // the free place for this vip.
        back("checkActivityOrder", "activity_id", activity, "vip_id", run + "_v2", "activity_join_record_id", record);
        assertNotNull(cron("unlock" + record));
        String second = order("_v2", activity, record);
        // Marks both orders inactive directly in the database. `_v2` is still given its own order,
        // while `_v3` is refused because a place is held by someone who has not paid.
        mongoTemplate.getCollection("def_order").updateMulti(new BasicDBObject("activity_id", activity), new BasicDBObject("$set", new BasicDBObject("is_active", "N")));
        assertEquals(second, back("checkActivityOrder", "activity_id", activity, "vip_id", run + "_v2", "activity_join_record_id", record)
                .getJSONObject("data").getString("id"));
        assertEquals("还有小伙伴未支付，10分钟内未付款，您就还有机会哦~",
                back("checkActivityOrder", "activity_id", activity, "vip_id", run + "_v3", "activity_join_record_id", record).getString("msg"));
        // The second join fills the group of 2, so the `endGroup` job is gone.
        back("createActivityJoinRecord", "order_id", second, "vip_id", run + "_v2");
        assertNull(cron("endGroup" + record));
        assertEquals(2, count("def_order", json("activity_id", activity, "is_active", "Y")));
        assertEquals("订单编号有误", back("createActivityJoinRecord", "order_id", "none", "vip_id", run + "_v2").getString("msg"));

        JSONObject joined = back("joinRecordsByVip", "vip_id", run + "_v2").getJSONObject("data").getJSONArray("records").getJSONObject(0);
        assertEquals("1", joined.getString("status"));
        assertEquals(second, joined.getString("order_id"));
        JSONObject info = back("recordInfoByVip", "record_id", record).getJSONObject("data").getJSONObject("info");
        assertEquals(2, info.getJSONArray("order").size());
        JSONObject byOrder = back("recordInfoByOrder", "order_id", first).getJSONObject("data").getJSONObject("info");
        assertEquals("1", byOrder.getJSONObject("record_info").getString("status"));
        // Buyers are kept in joining order, so index 1 is `_v2`.
        assertEquals(run + "_v2", byOrder.getJSONObject("record_info").getJSONArray("buyers").getJSONObject(1).getString("vip_id"));
        JSONObject byVip = back("activityInfoByVip", "vip_id", run + "_v1", "activity_id", activity, "team_id", team, "record_id", record)
                .getJSONObject("data").getJSONObject("info");
        assertTrue(byVip.getBooleanValue("is_join"));
        assertEquals(2, byVip.getIntValue("success_record"));
    }

    @Test
    public void latePayersOfAnExpiredGroupAreListedAsFailed() {
        String activity = addActivity("group", "group", PAST, "_p1");
        back("createActivityJoinRecord", "order_id", order("_v1", activity, null), "vip_id", run + "_v1");
        String record = one("def_activity_join_record", "activity_id", activity).get("_id").toString();
        // Forces the group to expired, status "-1", before anyone else joins.
        mongoTemplate.getCollection("def_activity_join_record").update(new BasicDBObject("_id", new ObjectId(record)), new BasicDBObject("$set", new BasicDBObject("status", "-1")));
        back("createActivityJoinRecord", "order_id", order("_v2", activity, record), "vip_id", run + "_v2");
        back("createActivityJoinRecord", "order_id", order("_v2", activity, record), "vip_id", run + "_v2");
        DBObject expired = one("def_activity_join_record", "_id", new ObjectId(record));
        // The status stays "-1" and `buyers` keeps only `_v1`. Both late orders of `_v2` land in
        // `fail_buyers`, giving "[-1, 1, 2]".
        assertEquals("[-1, 1, 2]", "[" + expired.get("status") + ", " + ((java.util.List<?>) expired.get("buyers")).size() + ", " + ((java.util.List<?>) expired.get("fail_buyers")).size() + "]");
    }

    @Test
    public void seckillLimitCountsOnlyTheProductBought() {
        // Each vip may buy at most 2 of `_p1` in this seckill, out of a stock of 10.
        JSONArray products = JSONArray.parseArray("[{\"product_id\":\"" + run + "_p1\",\"stock_num\":10,\"single_count\":2}]");
        String activity = addActivity("seckill", "seckill", PAST, "_p1", "products", products);
        // `_v1` already has a paid order with 1 of `_p1` and 3 of `_p2`.
        insert("def_order", json("order_id", run + "_o", "activity_id", activity, "pay_status", "1", "order_vip", json("vip_id", run + "_v1"),
                "productList", Arrays.asList(json("product_id", run + "_p1", "product_num", 1), json("product_id", run + "_p2", "product_num", 3))));
        JSONArray buy = JSONArray.parseArray("[{\"product_id\":\"" + run + "_p1\",\"product_name\":\"product 1\",\"product_num\":1}]");
        // 1 already bought plus 1 more is 2, within the limit. If the 3 of `_p2` counted, the
        // total would be 5 and this check would fail.
        assertEquals("SUCCESS", back("checkActivityOrder", "activity_id", activity, "vip_id", run + "_v1", "productList", buy).getString("status"));
        buy.getJSONObject(0).put("product_num", 2);
        // 1 bought plus 2 more is 3, over the limit of 2, so the message names the product and the
        // limit.
        assertEquals("对不起，亲，商品\"product 1\"每人只能购买2件哦", back("checkActivityOrder", "activity_id", activity, "vip_id", run + "_v1", "productList", buy).getString("msg"));
    }

    @Test
    public void endingAGroupActivityClosesItsOpenGroups() {
        String activity = addActivity("group", "group", PAST, "_p1");
        String paid = order("_v1", activity, null);
        back("createActivityJoinRecord", "order_id", paid, "vip_id", run + "_v1");
        // Terminating tries to refund the open group's paid order. The refund is refused, and the
        // message names that order.
        assertTrue(back("terminate", "id", activity).getString("msg").startsWith("unpaid: WeChat Pay stand-in makes no refund (order " + paid));
        // The open group is closed with status "0", the activity gets status "2" and its end job
        // is removed.
        assertEquals("0", one("def_activity_join_record", "activity_id", activity).get("status"));
        assertEquals("2", one("def_activity", "_id", new ObjectId(activity)).get("activity_status"));
        assertNull(cron("endActivity" + activity));
        // A staff user who is neither the creator nor a corp manager cannot terminate.
        assertEquals("只有创建人或企业管理员才可以执行此操作",
                post("/activity/terminate", session("other", corp, "staff"), json("id", activity)).getString("msg"));
    }

    @Test
    public void invitedBuyersJoinTheTeamAndFansBindTheirPhone() {
        String activity = addActivity("invite", "inviteMember", PAST, "_p1");
        // Applying with `_v2`'s order creates a user with `_v2`'s phone and adds that user to the
        // corp team's members.
        assertEquals("SUCCESS", back("applyTeam", "order_id", order("_v2", activity, null)).getString("status"));
        String member = one("def_user", "phone", run + "_phone2").get("user_id").toString();
        assertTrue(((java.util.List<?>) one("def_team", "_id", new ObjectId(team)).get("members")).contains(member));
        assertEquals("订单编号有误", back("applyTeam", "order_id", "none").getString("msg"));

        // The binding reads the WeChat profile for app and open id "o9" from Redis. Nickname and
        // unionid from that profile end up on the new vip.
        redisClient.getValueOps().setValueString("wx_" + app + "_o9", "{\"nickname\":\"Wang\",\"sex\":\"1\",\"headimgurl\":\"http://h/9\",\"unionid\":\"" + run + "\"}");
        // A captcha stamped with the current time, so the code "4321" is still valid when checked.
        insert("def_captcha", json("phone", run + "_phone9", "valid_code", "4321", "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        JSONObject bind = json("open_id", "o9", "app_id", app, "phone", run + "_phone9", "code", "1111", "user_id", run + "_u");
        // The wrong code "1111" is refused; the same body with "4321" then binds.
        assertEquals("验证码错误,请重新输入!", post("/activity/bingVip", cookie, bind).getString("msg"));
        bind.put("code", "4321");
        assertEquals("绑定成功", post("/activity/bingVip", cookie, bind).getString("msg"));
        DBObject vip = one("def_vip", "vip_phone", run + "_phone9");
        assertEquals("Wang", vip.get("nick_name"));
        assertEquals(run, vip.get("unionid"));
    }
}
