/*
 * End-to-end API tests for store handling: the mini program's store search and visit booking, and
 * the back office's store add, edit, list, filter, import, QR code, team and delete handlers.
 * Every test starts from seed, which writes a fresh corp, admin user, vip and two corp teams keyed
 * by a new run id, so codes and names never collide between tests. Stores are created only through
 * the HTTP handlers, either addStore or an uploaded import sheet built by sheet, and results are
 * checked both in responses and directly in the Mongo collections.
 */
package kr.soltadex.mini.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;


import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/**
 * Stores and visits of the mini program and the back office's store administration.
 * Stores come in through the back office's handlers (import, add, edit); each test has its own
 * corp, users, vip and store codes.
 */
public class StoreJobsTest extends ApiTest {
    /**
     * Each place is province, city, district and street address, in the column order that sheet
     * writes into the import template.
     */
    static final String[] HUANGPU = {"上海市", "上海市", "黄浦区", "南京东路100号"};
    static final String[] PUDONG = {"上海市", "上海市", "浦东新区", "陆家嘴环路1号"};
    static final String[] HAIDIAN = {"北京市", "北京市", "海淀区", "中关村大街1号"};

    /**
     * Per-test ids filled by seed; cookie is the admin's session and is reused by every back
     * office call unless a test opens another session.
     */
    String run, corp, app, admin, guide, vip, cookie, mainTeam, sideTeam;

    @Before
    public void seed() {
        // A new ObjectId hex per test makes every derived code unique, so tests can share the
        // collections without cleanup.
        run = new ObjectId().toHexString();
        corp = "store_corp_" + run;
        app = "store_app_" + run;
        admin = "store_admin_" + run;
        guide = "store_guide_" + run;
        vip = "store_vip_" + run;
        insert("def_corp", json("corp_code", corp, "mini_appid", app));
        insert("def_user", json("user_id", admin, "user_name", "Admin " + run, "corp_code", corp, "role_type", "R4000", "is_active", "Y"));
        // The phone takes the last eight hex characters of run (an ObjectId hex is 24 long),
        // giving an 11-character value unique to the run.
        insert("def_vip", json("vip_id", vip, "vip_name", "Vip " + run, "vip_phone", "139" + run.substring(16), "mini_appid", app,
                "mini_openid", "mo_" + run, "is_active", "Y"));
        mainTeam = team("main");
        sideTeam = team("side");
        // Marks mainTeam as the admin's store_type team; the team test later expects the corp's
        // other team to apply to join this one.
        insert("def_team_param", json("corp_code", corp, "user_id", admin, "team_type_id", "store_type", "team_id", mainTeam));
        cookie = session(admin, corp, "R4000");
    }

    @Test
    public void miniProgramFindsStoresByPlaceAndDistance() throws Exception {
        List<String> ids = importStores("N", HUANGPU, PUDONG, HAIDIAN);
        String huangpu = ids.get(0), pudong = ids.get(1);
        // The query point lies between the two Shanghai stores, and the Beijing store is far
        // outside the result.
        JSONArray near = post("/mini/store/queryNearStore", null, json("lat", "31.2400", "lng", "121.5020", "mini_appid", app)).getJSONObject("data").getJSONArray("storeList");
        assertEquals(asList(pudong, huangpu), strings(near, "store_id"));
        // Distances come back as rounded strings that match metres from the query point: Pudong
        // about 212, Huangpu about 1713, so Pudong is listed first.
        assertEquals(asList("212", "1713"), strings(near, "distance"));
        // A point far from all three stores yields an empty list rather than the nearest ones.
        assertEquals(0, post("/mini/store/queryNearStore", null, json("lat", "23.13", "lng", "113.32", "mini_appid", app)).getJSONObject("data").getJSONArray("storeList").size());

        JSONObject page = post("/mini/store/queryList", null, json("mini_appid", app, "page_num", 0, "page_size", 10, "search_value", "上海")).getJSONObject("data");
        assertEquals(new HashSet<>(asList(huangpu, pudong)), new HashSet<>(strings(page.getJSONArray("list"), "store_id")));
        // Imported addresses are geocoded and stored as "lat,lng" with six decimals.
        assertEquals("31.237600,121.484200", post("/mini/store/info", null, json("store_id", huangpu)).getJSONObject("data").getJSONObject("store").getString("latLng"));
        post("/activity/addActivity", cookie, json("user_id", admin, "corp_code", corp, "activity_theme", "Opening " + run, "start_time", "2031-01-01 00:00:00",
                "end_time", "2031-02-01 00:00:00", "store_array", asList(pudong)));
        String activity = one("def_activity", "activity_theme", "Opening " + run).get("_id").toString();
        // With activity_id the list is narrowed to the stores attached to that activity, here only
        // Pudong.
        assertEquals(asList(pudong), strings(post("/mini/store/queryList", null, json("mini_appid", app, "page_num", 0, "page_size", 10, "activity_id", activity)).getJSONObject("data").getJSONArray("list"), "store_id"));
        // Filtered by activity, the city field comes back as a JSON array string holding just
        // Shanghai.
        assertEquals("[\"上海市\"]", post("/mini/store/queryAllCity", null, json("mini_appid", app, "activity_id", activity)).getJSONObject("data").getString("city"));
        assertEquals(new HashSet<>(asList("上海市", "北京市")), new HashSet<>(post("/mini/store/queryAllCity", null, json("mini_appid", app)).getJSONObject("data").getJSONArray("city").toJavaList(String.class)));
        JSONArray provinces = post("/mini/store/queryAllProvince", null, json("mini_appid", app, "search_value", "上海")).getJSONObject("data").getJSONArray("province");
        assertEquals(1, provinces.size());
        assertEquals("[\"上海市\"]", provinces.getJSONObject(0).getJSONArray("city").toJSONString());
        // Cities are grouped under _id and returned with Beijing before Shanghai.
        assertEquals(asList("北京市", "上海市"), strings(post("/mini/store/queryStoreCity", null, json("mini_appid", app)).getJSONObject("data").getJSONArray("message"), "_id"));
        JSONArray inCity = post("/mini/store/queryStoreCity", null, json("mini_appid", app, "city_name", "北京市")).getJSONObject("data").getJSONArray("message");
        // Without a vip_id no visit can be known, so every store is marked "N".
        assertEquals(asList("N"), strings(inCity, "is_visit"));

        insert("def_user", json("user_id", guide, "user_name", "Guide " + run, "store_id", pudong, "role_type", "R2000", "is_active", "Y", "head_img", "/head/" + run + ".png"));
        // The search value uses a lowercase "guide" while the user is named "Guide", so the store
        // search by staff name is case-insensitive.
        assertEquals(asList(pudong), strings(post("/mini/store/queryStore", null, json("search_value", "guide " + run)).getJSONObject("data").getJSONArray("message"), "store_id"));
        JSONObject contact = post("/mini/store/userStore", null, json("store_id", pudong)).getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(guide, contact.getString("user_id"));
        // A stored relative head image path is returned as a full object storage URL carrying an
        // auth_key query.
        assertTrue(contact.getString("head_img").startsWith("http://127.0.0.1:18090/oss/head/" + run + ".png?auth_key="));
        assertEquals("同步成功", post("/mini/store/storeJob", null, json()).getString("msg"));
        // An unknown store id gives a null store instead of an error.
        assertNull(post("/mini/store/info", null, json("store_id", "none")).getJSONObject("data").get("store"));
        // latLng may be typed by hand with a space after the comma; the store still joins the
        // distance search.
        String typed = post("/store/addStore", cookie, json("store_code", code(3), "store_name", "Typed " + run, "city", "上海市", "latLng", "31.2376, 121.4842")).getJSONObject("data").getString("store_id");
        post("/store/addStore", cookie, json("store_code", code(4), "store_name", "Unplaced " + run, "city", "上海市"));
        near = post("/mini/store/queryNearStore", null, json("lat", "31.2400", "lng", "121.5020", "mini_appid", app)).getJSONObject("data").getJSONArray("storeList");
        // The typed store shares Huangpu's coordinates yet sorts after it, and the store added
        // without latLng is left out of the near list.
        assertEquals(asList(pudong, huangpu, typed), strings(near, "store_id"));
    }

    @Test
    public void vipBooksChangesAndCancelsAVisit() throws Exception {
        List<String> ids = importStores("N", HUANGPU, PUDONG);
        String store = ids.get(1);
        insert("def_user", json("user_id", guide, "user_name", "Guide " + run, "store_id", store, "role_type", "R2000", "is_active", "Y"));
        // visit_time is one string, start and end joined by "~"; the handler splits it into
        // start_time and end_time.
        JSONObject visit = json("vip_id", vip, "store_id", store, "visit_time", "2099-01-02 10:00~2099-01-02 11:00");
        assertEquals("预约成功", post("/mini/store/visitStore", null, visit).getString("msg"));
        DBObject template = one("stub_wechat_template_message", "openid", "mo_" + run);
        // Booking sends a template message to the vip's openid with the store name in phrase2,
        // here "Store <run> 1" for the second imported row.
        assertEquals("Store " + run + " 1", ((DBObject) ((DBObject) template.get("data")).get("phrase2")).get("value"));
        // The guide assigned to the store gets a system message naming the vip.
        assertTrue(((DBObject) one("def_sys_message", "user_id", guide).get("message_content")).get("content").toString().contains("Vip " + run));

        JSONObject asked = json("vip_id", vip, "store_id", store);
        JSONObject found = post("/mini/store/queryVisit", null, asked).getJSONObject("data");
        assertEquals("Y", found.getString("is_visit"));
        JSONArray near = post("/mini/store/queryNearStore", null, json("lat", "31.2400", "lng", "121.5020", "mini_appid", app, "vip_id", vip)).getJSONObject("data").getJSONArray("storeList");
        // With vip_id the near list marks the booked Pudong store "Y" and Huangpu "N", in distance
        // order.
        assertEquals(asList("Y", "N"), strings(near, "is_visit"));

        String id = found.getJSONObject("visitRecord").getString("id");
        post("/mini/store/modVisit", null, json("id", id, "visit_time", "2099-02-03 14:00~2099-02-03 15:00"));
        DBObject record = one("def_visit_records", "_id", new ObjectId(id));
        assertEquals("2099-02-03 14:00", record.get("start_time"));
        assertEquals("2099-02-03 15:00", record.get("end_time"));
        assertEquals("取消成功", post("/mini/store/cancelVisit", null, json("id", id)).getString("msg"));
        // Cancelling only flips is_active to "N"; the record stays in def_visit_records.
        assertEquals("N", one("def_visit_records", "_id", new ObjectId(id)).get("is_active"));
        assertEquals("N", post("/mini/store/queryVisit", null, asked).getJSONObject("data").getString("is_visit"));
    }

    @Test
    public void backOfficeAddsEditsListsAndRemovesStores() throws Exception {
        String first = post("/store/addStore", cookie, json("store_code", code(1), "store_name", "First " + run, "telephone", "021-1")).getJSONObject("data").getString("store_id");
        String second = post("/store/addStore", cookie, json("store_code", code(2), "store_name", "Second " + run, "telephone", "021-2")).getJSONObject("data").getString("store_id");
        DBObject added = one("def_store", "store_id", first);
        // A store added through the back office starts with status "A".
        assertEquals("A", added.get("status"));
        byte[] png = new RestTemplate().getForObject(added.get("miniQrCode").toString(), byte[].class);
        // Bytes 1 to 3 of a PNG file are the ASCII letters "PNG" of its signature, so this checks
        // the generated QR code is a real image.
        assertEquals("PNG", new String(png, 1, 3));

        // Passing id turns addStore into an edit; the new address is geocoded again.
        JSONObject edit = json("id", second, "province", PUDONG[0], "city", PUDONG[1], "district", PUDONG[2], "address", PUDONG[3], "telephone", "021-22");
        assertEquals(second, post("/store/addStore", cookie, edit).getJSONObject("data").getString("store_id"));
        assertEquals("31.239700,121.499800", one("def_store", "store_id", second).get("latLng"));
        assertEquals("021-22", one("def_store", "store_id", second).get("telephone"));

        JSONObject list = post("/store/storelist", cookie, json("page_num", 0, "page_size", 10, "search_value", run)).getJSONObject("data");
        assertEquals(new HashSet<>(asList(second, first)), new HashSet<>(strings(list.getJSONArray("list"), "store_id")));
        // Advanced filters are groups of screen_key/screen_value conditions; a district value of
        // "浦东" matches the partial district name "浦东新区".
        JSONArray filter = JSON.parseArray("[{\"is_exclude\":\"N\",\"condition\":[{\"screen_key\":\"district\",\"screen_value\":\"浦东\"}]}]");
        JSONObject advanced = post("/store/advanceQuery", cookie, json("page_num", 0, "page_size", 10, "filter", filter)).getJSONObject("data");
        assertEquals(asList(code(2)), strings(advanced.getJSONArray("list"), "store_code"));
        filter.getJSONObject(0).put("is_exclude", "Y");
        // Setting is_exclude to "Y" inverts the group, so only the store outside Pudong counts.
        assertEquals("1", post("/store/advanceQuery", cookie, json("page_num", 0, "page_size", 10, "type", "count", "filter", filter)).getJSONObject("data").getString("count"));
        JSONArray future = JSON.parseArray("[{\"is_exclude\":\"N\",\"condition\":[{\"screen_key\":\"created_date\",\"screen_value\":{\"start\":\"2099-01-01\",\"end\":\"2100-01-01\"}}]}]");
        // A created_date range entirely in the future matches none of the stores just made.
        assertEquals("0", post("/store/advanceQuery", cookie, json("page_num", 0, "page_size", 10, "type", "count", "filter", future)).getJSONObject("data").getString("count"));

        // A store in another corp with the same code checks that QR code creation is scoped by
        // corp_code.
        insert("def_store", json("store_code", code(1), "corp_code", "store_other_" + run, "miniQrCode", "/other.png"));
        String url = post("/store/createMiniQrCode", cookie, json("store_code", code(1), "corp_code", corp)).getJSONObject("data").getString("url");
        assertEquals(url, one("def_store", "store_id", first).get("miniQrCode"));
        assertEquals("/other.png", one("def_store", "corp_code", "store_other_" + run).get("miniQrCode"));
        // Each generated mini program code is logged with the page it opens.
        assertEquals("pages/personal", one("log_mp_code", "url", url).get("page"));

        assertEquals("删除成功", post("/store/delStore", cookie, json("store_id", first)).getString("msg"));
        assertNull(one("def_store", "store_id", first));
        // Only the second store remains for the corp after the delete.
        assertEquals(1, count("def_store", json("corp_code", corp)));
    }

    @Test
    public void storeRules() {
        post("/store/addStore", cookie, json("store_code", code(1), "store_name", "First " + run));
        // Adding a code that already exists in the corp is refused with its own message.
        assertEquals("店铺编号已存在", post("/store/addStore", cookie, json("store_code", code(1), "store_name", "Again")).getString("msg"));
        String second = post("/store/addStore", cookie, json("store_code", code(2), "store_name", "Second " + run)).getJSONObject("data").getString("store_id");
        // Editing a store while keeping its own code is accepted.
        assertEquals("SUCCESS", post("/store/addStore", cookie, json("id", second, "store_code", code(2), "store_name", "Renamed " + run)).getString("status"));
        // Editing to another store's code is refused with a different message, and the stored code
        // is left unchanged.
        assertEquals("该店铺编号已存在！", post("/store/addStore", cookie, json("id", second, "store_code", code(1))).getString("msg"));
        assertEquals(code(2), one("def_store", "store_id", second).get("store_code"));
        assertEquals("店铺不存在", post("/store/addStore", cookie, json("id", new ObjectId().toHexString(), "store_name", "x")).getString("msg"));
        String other = session("store_other_" + run, "store_other_corp_" + run, "R4000");
        // A session from another corp cannot see the store, so the edit reports it as missing.
        assertEquals("店铺不存在", post("/store/addStore", other, json("id", second, "store_name", "Taken")).getString("msg"));
        // A delete from the other corp leaves the store untouched, as the name check below shows.
        post("/store/delStore", other, json("store_id", second));
        assertEquals("Renamed " + run, one("def_store", "store_id", second).get("store_name"));
        // The same admin under the "leader" role may not add stores.
        assertEquals("当前登陆账号没有权限新增", post("/store/addStore", session(admin, corp, "leader"), json("store_code", code(3))).getString("msg"));
        insert("def_user", json("user_id", guide, "corp_code", corp, "role_type", "R2000"));
        // A guide whose user has no store_id sees an empty store list.
        assertEquals("0", post("/store/storelist", session(guide, corp, "R2000"), json("page_num", 0, "page_size", 10)).getJSONObject("data").getString("count"));
        assertEquals(2, count("def_store", json("corp_code", corp)));
    }

    @Test
    public void storeImportGeocodesAddressesAndReportsRowsItSkips() throws Exception {
        // A store whose code matches the first import row exists beforehand with latLng "0,0".
        post("/store/addStore", cookie, json("store_code", code(0), "store_name", "Old " + run, "latLng", "0,0"));
        // The third place has an empty street address, so that row must be rejected.
        JSONObject imported = upload(sheet("Y", HUANGPU, PUDONG, new String[]{"上海市", "上海市", "浦东新区", ""})).getJSONObject("data");
        assertEquals(3, imported.getIntValue("total"));
        assertEquals(2, imported.getIntValue("success_count"));
        DBObject updated = one("def_store", "store_code", code(0));
        // Importing an existing code updates that store in place, replacing both name and
        // coordinates.
        assertEquals("Store " + run + " 0", updated.get("store_name"));
        assertEquals("31.237600,121.484200", updated.get("latLng"));
        assertEquals("31.239700,121.499800", one("def_store", "store_code", code(1)).get("latLng"));
        // With is_create_team "Y" each imported store gets a store_type team; the two seed teams
        // have no team_type_id, so the count is only the imported ones.
        assertEquals(2, count("def_team", json("corp_code", corp, "team_type_id", "store_type")));
        String failed = text(imported.getString("url"));
        // Skipped rows are reported in a downloadable file listing code, name and reason for each.
        assertTrue(failed, failed.contains("\"" + code(2) + "\",\"Store " + run + " 2\",\"店铺地址不具体\""));

        // A sheet with headers but no data rows is refused with a message pointing to row 2.
        assertEquals("导入失败：请从模板第2行开始插入正确数据", upload(sheet("N")).getJSONObject("data").getString("message"));
    }

    @Test
    public void storesGetTeamsAndCorpTeamsApplyToTheMainTeam() throws Exception {
        List<String> ids = importStores("N", HUANGPU, PUDONG);
        assertEquals("SUCCESS", post("/store/storeAddTeam", cookie, json("store_ids", ids.get(0) + "," + ids.get(1))).getString("status"));
        // A store's team is named after the store.
        assertEquals(asList("Store " + run + " 0"), names(ids.get(0)));
        post("/store/storeAddTeam", cookie, json("store_ids", ids.get(0)));
        // Adding teams again for the same store creates no second team.
        assertEquals(1, names(ids.get(0)).size());
        assertEquals(1, count("def_team", json("store_id", ids.get(1))));

        assertEquals("SUCCESS", post("/store/applyChildTeam", cookie, json("corp_code", corp)).getString("status"));
        // Corp teams other than the admin's store_type team apply to join it, logged as a
        // join_child_team record from sideTeam.
        DBObject apply = one("log_team_child", "from_team_id", sideTeam);
        assertEquals(mainTeam, apply.get("to_team_id"));
        assertEquals("join_child_team", apply.get("type"));
    }

    List<String> names(String store) {
        List<String> names = new ArrayList<>();
        // Reads def_team directly so the names reflect what storeAddTeam wrote, not a handler's
        // view.
        mongoTemplate.getCollection("def_team").find(new BasicDBObject("store_id", store)).forEach(t -> names.add(t.get("name").toString()));
        return names;
    }

    String code(int i) {
        // Codes are one-based: code(0) is "STORE-<run>-1", matching the row index used in sheet.
        return "STORE-" + run + "-" + (i + 1);
    }

    String team(String name) {
        ObjectId id = new ObjectId();
        // Inserts an active corp team with an explicit _id so the caller can return its hex id.
        insert("def_team", json("_id", id, "name", name + " " + run, "corp_code", corp, "is_corp", "Y", "creator_id", admin, "is_active", "Y", "child_teams", new ArrayList<>()));
        return id.toHexString();
    }

    /** The ids of the stores imported, in the order of the places. */
    List<String> importStores(String createTeam, String[]... places) throws Exception {
        assertEquals("导入成功", upload(sheet(createTeam, places)).getString("msg"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < places.length; i++) {
            // Relies on sheet giving place i the code code(i), so ids follow the order of the
            // places.
            ids.add(one("def_store", "store_code", code(i)).get("store_id").toString());
        }
        return ids;
    }

    /** A sheet of the import template: one row a place, store i coded code(i) and named "Store <run> i". */
    byte[] sheet(String createTeam, String[]... places) throws Exception {
        String[] head = {"store_code", "store_name", "status", "province", "city", "district", "address", "telephone", "is_create_team", "a", "b"};
        String[][] rows = new String[places.length][];
        for (int i = 0; i < places.length; i++) {
            // Every row gets status "正常状态", telephone "021-i" and the same is_create_team value.
            rows[i] = new String[] {code(i), "Store " + run + " " + i, "正常状态", places[i][0], places[i][1], places[i][2], places[i][3], "021-" + i, createTeam, "", ""};
        }
        return xls(head, rows);
    }

    JSONObject upload(byte[] xls) {
        // Sends the sheet as an uploaded file under the admin cookie.
        return postFile("/store/inputStore", cookie, "stores.xls", xls);
    }
}
