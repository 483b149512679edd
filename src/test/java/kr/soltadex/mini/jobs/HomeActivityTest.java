/*
 * Checks a corp's home-page activity slots and its product picture settings. Slots and settings
 * are written through HomeTest's home calls and read back through both home and mini calls. A slot
 * is a type with a list of ids. Type "3" holds product_ids, which come back resolved as a
 * productList. Type "4" holds activity_ids, which come back as activityInfo with its products. The
 * tests also check that a modify without an id creates the record under the session's corp, and
 * that a partial modify of the picture settings keeps the fields it doesn't send.
 */
package kr.soltadex.mini.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

/** The activity slots of a corp's home page and the settings of its product pictures. */
public class HomeActivityTest extends HomeTest {
    /**
     * Wraps one slot in an array: its type, plus the ids stored under the given key.
     */
    private static JSONArray slot(String type, String key, String... ids) {
        JSONArray slots = new JSONArray();
        slots.add(json("type", type, key, asList(ids)));
        return slots;
    }

    /**
     * The query endpoints answer with a message array, and this corp's record is its first
     * element.
     */
    private JSONObject query(String path) {
        return mini(path, json()).getJSONObject("data").getJSONArray("message").getJSONObject(0);
    }

    @Test
    public void homeSlotsShowTheirProductsAndActivities() {
        String shirt = product("shirt");
        String hat = product("hat");
        String id = home("addHomeActivity", json("homeActivityList", slot("3", "product_ids", shirt, hat))).getJSONObject("data").getString("id");
        JSONObject saved = query("queryHomeActivity");
        assertEquals(id, saved.getString("id"));
        // Product names come back in the order of product_ids.
        assertEquals(asList("shirt", "hat"), strings(saved.getJSONArray("homeActivityList").getJSONObject(0).getJSONArray("productList"), "product_name"));

        // A seckill activity on the hat product. Its theme includes the corp code, so it is unique
        // to this run.
        post("/activity/addActivity", cookie, json("user_id", "home_user", "corp_code", corp, "activity_theme", "sale of " + corp, "activity_type", "seckill",
                "start_time", "2031-01-01 00:00:00", "end_time", "2031-02-01 00:00:00", "products", JSONArray.parseArray("[{\"product_id\":\"" + hat + "\"}]")));
        // The activity's id is read from Mongo, because the add call's answer isn't used.
        String activity = mongoTemplate.getCollection("def_activity").findOne(new BasicDBObject("corp_code", corp)).get("_id").toString();
        // The modify replaces the record's slots, so the product slot is gone and only the
        // activity slot remains.
        home("modifyHomeActivity", json("id", id, "homeActivityList", slot("4", "activity_ids", activity)));

        JSONObject slot = query("queryHomeActivity").getJSONArray("homeActivityList").getJSONObject(0);
        JSONObject info = slot.getJSONObject("activityInfo");
        assertEquals("sale of " + corp, info.getString("activity_theme"));
        assertEquals("hat", info.getJSONArray("products").getJSONObject(0).getString("product_name"));
        // showHomeActivity returns a single message object that keeps the raw activity ids.
        JSONObject shown = mini("showHomeActivity", json()).getJSONObject("data").getJSONObject("message");
        assertEquals(asList(activity), shown.getJSONArray("homeActivityList").getJSONObject(0).getJSONArray("activity_ids").toJavaList(String.class));
    }

    @Test
    public void modifyingWithoutAnIdAddsTheSlotsToTheSessionCorp() {
        String shirt = product("shirt");
        // Without an id the slots are stored as a new record under the corp of the session.
        home("modifyHomeActivity", json("homeActivityList", slot("3", "product_ids", shirt)));
        JSONObject saved = query("queryHomeActivity");
        assertEquals(corp, saved.getString("corp_code"));
        assertEquals(asList("shirt"), strings(saved.getJSONArray("homeActivityList").getJSONObject(0).getJSONArray("productList"), "product_name"));
    }

    @Test
    public void productPictureSettingsAreAddedThenModified() {
        // With no id yet, the first modify adds the settings.
        home("modifyProductImage", json("image_ratio", "1:1", "image_mode", "aspectFill"));
        JSONObject added = home("queryProductImage", json()).getJSONObject("data").getJSONArray("message").getJSONObject(0);
        assertEquals("1:1", added.getString("image_ratio"));
        // Only image_ratio is sent here, and the next assertions show that image_mode keeps its
        // earlier value.
        home("modifyProductImage", json("id", added.getString("id"), "image_ratio", "3:4"));
        JSONObject modified = query("queryProductImageV2");
        assertEquals(added.getString("id"), modified.getString("id"));
        assertEquals("3:4", modified.getString("image_ratio"));
        assertEquals("aspectFill", modified.getString("image_mode"));
    }
}
