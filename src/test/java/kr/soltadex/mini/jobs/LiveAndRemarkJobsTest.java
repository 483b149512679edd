/*
 * Covers live-room listing and product remarks on the mini program. Live rooms are seeded in
 * stub_wechat_live_room under a fresh appid and read back through /mini/live/getList. Remarks are
 * added through /mini/addRemark and stored with is_show "N". /mini/remarkList shows one only after
 * the test sets is_show to "Y" in def_remark. The rest of that test checks how a listed remark
 * carries its vip, its signed image URLs and its product, including after the product loses an
 * image or is removed.
 */
package kr.soltadex.mini.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * Live rooms and product remarks of the mini program. Live rooms are kept by the wechat
 * stand-in; a remark is shown once it is approved, which happens outside this program.
 */
public class LiveAndRemarkJobsTest extends ApiTest {
    /**
     * Prefix of the signed file URLs in the answers. They are matched with startsWith, because an
     * auth_key query follows the path.
     */
    static final String OSS = "http://127.0.0.1:18090/oss/";

    @Test
    public void liveRoomsOfTheMiniProgramAreListed() {
        // A fresh appid, so only the two rooms seeded here match.
        String app = "live_app_" + new ObjectId().toHexString();
        insert("stub_wechat_live_room", json("mini_appid", app, "roomid", 1, "name", "Morning show", "start_time", 1797400000L, "live_status", 103));
        insert("stub_wechat_live_room", json("mini_appid", app, "roomid", 2, "name", "Evening show", "start_time", 1797500000L, "live_status", 101));
        JSONObject rooms = post("/mini/live/getList", null, json("mini_appid", app, "start", 0, "limit", 10)).getJSONObject("data");
        // Names are sorted before comparing, so the order of the answer does not matter.
        assertEquals("[Evening show, Morning show]", sorted(strings(rooms.getJSONArray("room_info"), "name")));
    }

    @Test
    public void approvedRemarksAreListedWithTheirVipAndProduct() {
        // Every id shares one fresh run suffix, so nothing collides with other tests' data.
        String run = new ObjectId().toHexString(), corp = "live_corp_" + run, app = "live_app_" + run, vip = "live_vip_" + run, admin = "live_admin_" + run;
        insert("def_corp", json("corp_code", corp, "mini_appid", app));
        insert("def_vip", json("vip_id", vip, "vip_name", "Vip " + run, "mini_appid", app, "is_active", "Y"));
        // The product is created through the back office of the seeded corp, with relative image
        // paths that the remark list later signs.
        String product = post("/product/addProduct", session(admin, corp, "R4000"), json("product_no", "LIVE-" + run, "product_name", "Shirt " + run,
                "first_image_url", "p/" + run + ".png", "product_image_url", JSON.parseArray("[{\"image_url\":\"p/" + run + "-2.png\"}]"))).getJSONObject("data").getString("product_id");

        JSONObject remark = json("vip_id", vip, "product_id", product, "remark", "fits well", "remark_image_url", JSON.parseArray("[{\"image_url\":\"r/" + run + ".png\"}]"));
        String shown = post("/mini/addRemark", null, remark).getJSONObject("data").getString("id");
        remark.put("remark", "too long");
        // The same request is posted again with new text, so both remarks share the vip and the
        // product.
        String hidden = post("/mini/addRemark", null, remark).getJSONObject("data").getString("id");
        DBObject saved = mongoTemplate.getCollection("def_remark").findOne(new BasicDBObject("_id", new ObjectId(hidden)));
        // The stored remark is hidden and has the corp's code, although the request carried no
        // corp_code.
        assertEquals(asList("N", corp, "too long"), asList(saved.get("is_show"), saved.get("corp_code"), saved.get("remark")));
        JSONObject list = json("product_id", product, "page_num", 0, "page_size", 10);
        // No remark is approved yet, so the count is "0".
        assertEquals("0", post("/mini/remarkList", null, list).getJSONObject("data").getString("count"));

        // Approval is done directly in the collection.
        mongoTemplate.getCollection("def_remark").update(new BasicDBObject("_id", new ObjectId(shown)), new BasicDBObject("$set", new BasicDBObject("is_show", "Y")));
        JSONArray remarks = post("/mini/remarkList", null, list).getJSONObject("data").getJSONArray("list");
        assertEquals(1, remarks.size());
        JSONObject one = remarks.getJSONObject(0);
        assertEquals("fits well", one.getString("remark"));
        assertEquals("Vip " + run, one.getJSONObject("vip").getString("vip_name"));
        // Both the remark images and the product images come back as signed URLs under OSS.
        assertTrue(one.getJSONArray("remark_image_url").getJSONObject(0).getString("image_url").startsWith(OSS + "r/" + run + ".png?auth_key="));
        assertTrue(one.getJSONObject("product").getString("first_image_url").startsWith(OSS + "p/" + run + ".png?auth_key="));
        assertTrue(one.getJSONObject("product").getJSONArray("product_image_url").getJSONObject(0).getString("image_url").startsWith(OSS + "p/" + run + "-2.png?auth_key="));
        // Without first_image_url the remark is still listed with the product's name.
        mongoTemplate.getCollection("def_product").update(new BasicDBObject("product_id", product), new BasicDBObject("$unset", new BasicDBObject("first_image_url", "")));
        assertEquals("Shirt " + run, post("/mini/remarkList", null, list).getJSONObject("data").getJSONArray("list").getJSONObject(0).getJSONObject("product").getString("product_name"));
        // Once the product is deleted the remark is still listed, with product null.
        mongoTemplate.getCollection("def_product").remove(new BasicDBObject("product_id", product));
        one = post("/mini/remarkList", null, list).getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(asList("fits well", null), asList(one.getString("remark"), one.get("product")));
    }
}
