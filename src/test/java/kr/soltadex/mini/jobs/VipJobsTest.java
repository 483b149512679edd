/*
 * Seeds, per test, a corp tied to a mini_appid, a store, a guide in that store and a second user.
 * The tests then drive the /mini endpoints that bind members by SMS code or by the mini program's
 * encrypted phone data, edit profiles, bind and change guides, read scenes and subscription
 * parameters, and keep wardrobe pictures, checking def_vip and the related collections afterwards.
 * miniBind builds the AES-CBC payload whose session key and iv travel in the same request. Ids and
 * names carry the run suffix so tests never share rows.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

/**
 * Membership of the mini program and a member's wardrobe pictures. Each test has its
 * own corp, mini program, guides and members.
 */
public class VipJobsTest extends ApiTest {
    /**
     * guide and other are user_id strings. store is an ObjectId hex used as both _id and store_id.
     */
    String run, corp, app, guide, other, store;

    @Before
    public void seed() {
        run = new ObjectId().toHexString();
        corp = "member_corp_" + run;
        app = "member_app_" + run;
        guide = "member_guide_" + run;
        other = "member_other_" + run;
        store = new ObjectId().toHexString();
        // Ties the corp to the mini_appid. Binding by mini_appid is expected to store this
        // corp_code on the member.
        insert("def_corp", new BasicDBObject("corp_code", corp).append("mini_appid", app));
        insert("def_store", new BasicDBObject("_id", new ObjectId(store)).append("store_id", store).append("store_name", "member Store " + run));
        // The head image is a relative path; the test later expects it returned as a signed URL.
        insert("def_user", new BasicDBObject("user_id", guide).append("user_name", "Guide " + run).append("store_id", store).append("head_img", "guides/" + run + ".png"));
        insert("def_user", new BasicDBObject("user_id", other).append("user_name", "Other " + run));
    }

    @Test
    public void memberBindsByCodeAndByPhoneDataAndEditsProfile() throws Exception {
        String phone = "139" + run.substring(16);
        // A captcha stamped with the current time, so code 4711 is still valid.
        insert("def_captcha", new BasicDBObject("phone", phone).append("valid_code", "4711").append("time", TimeUtils.getCurrentTimeInString()));
        // sex "1" is expected to be stored as vip_sex "M".
        JSONObject bind = json("mini_appid", app, "mini_openid", "o_code_" + run, "nickname", "Ann", "sex", "1", "phone", phone, "code", "4711");
        assertEquals("SUCCESS", post("/mini/vipBind", null, bind).getString("status"));
        DBObject byCode = one("def_vip", "vip_phone", phone);
        assertEquals("[Ann, M, " + corp + "]", "[" + byCode.get("vip_name") + ", " + byCode.get("vip_sex") + ", " + byCode.get("corp_code") + "]");

        String openid = "o_mini_" + run;
        String miniPhone = "137" + run.substring(16);
        JSONObject mini = miniBind(openid, miniPhone, "Bea");
        assertEquals("SUCCESS", post("/mini/vipBindMini", null, mini).getString("status"));
        // Binding the same openid again updates the member instead of adding one: one row,
        // carrying the new nick_name.
        mini.put("nick_name", "Bea B.");
        assertEquals("SUCCESS", post("/mini/vipBindMini", null, mini).getString("status"));
        DBObject vip = one("def_vip", "mini_openid", openid);
        // vip_phone comes from the decrypted payload, and user_id from the guide named in the
        // request.
        assertEquals("[" + miniPhone + ", Bea B., " + guide + ", " + app + "]", "[" + vip.get("vip_phone") + ", " + vip.get("nick_name") + ", " + vip.get("user_id") + ", " + vip.get("mini_appid") + "]");
        assertEquals(1, count("def_vip", new BasicDBObject("mini_openid", openid)));

        openid = "o_code_" + run;
        // Besides profile fields this sends vip_phone, corp_code and is_active. The assertions
        // below expect all three unchanged.
        JSONObject edit = json("mini_appid", app, "mini_openid", openid, "vip_name", "Beatrice", "birthday", "1990-05-01", "lng", "121.47", "lat", "31.23",
                "vip_phone", "1", "corp_code", "other_" + corp, "is_active", "N");
        JSONObject edited = post("/mini/editVip", null, edit).getJSONObject("data");
        assertEquals(0, edited.getJSONObject("message").getIntValue("status"));
        String vipId = (String) one("def_vip", "mini_openid", openid).get("vip_id");
        // user_id and points are sent as well but are expected to stay unset. The code-bound
        // member never had a guide.
        assertEquals("SUCCESS", post("/mini/modifyVip", null, json("vip_id", vipId, "headimgurl", "heads/" + run + ".png", "user_id", other, "points", 9999)).getString("status"));
        DBObject kept = one("def_vip", "vip_id", vipId);
        assertEquals("[" + phone + ", " + corp + ", Y, null, null]", "[" + kept.get("vip_phone") + ", " + kept.get("corp_code") + ", " + kept.get("is_active") + ", " + kept.get("user_id") + ", " + kept.get("points") + "]");

        JSONObject info = post("/mini/vipInfo", null, json("mini_appid", app, "mini_openid", openid)).getJSONObject("data").getJSONObject("vip");
        // After the edit, nick_name follows vip_name. A member with no coupons reports couponCount
        // 0.
        assertEquals("[Beatrice, Beatrice, 1990-05-01, N, 0]", "[" + info.getString("vip_name") + ", " + info.getString("nick_name") + ", "
                + info.getString("birthday") + ", " + info.getString("is_partner") + ", " + info.getString("couponCount") + "]");
        assertEquals(vipId, info.getString("mini_vip_id"));
        // The stored relative head path comes back on the local OSS host with the slash encoded as
        // %2F and an auth_key.
        assertTrue(info.getString("head_img").startsWith("http://127.0.0.1:18090/oss/heads%2F" + run + ".png?auth_key="));
    }

    @Test
    public void memberFindsBindsAndChangesGuide() {
        // Created without user_id, so the first lookup is refused until bingUser binds a guide.
        String vip = vip("member_vip_" + run, null);
        assertEquals("\u672a\u7ed1\u5b9a\u5bfc\u8d2d", post("/mini/vip/getUserInfo", null, json("vip_id", vip)).getString("msg"));
        assertEquals("SUCCESS", post("/mini/vip/bingUser", null, json("vip_id", vip, "user_id", guide)).getString("status"));
        JSONObject list = post("/mini/vip/getUserInfo", null, json("vip_id", vip)).getJSONObject("data").getJSONObject("list");
        assertEquals("Guide " + run, list.getJSONObject("user").getString("user_name"));
        // Either slash form of the path is accepted, as long as the URL is signed.
        assertTrue(list.getJSONObject("user").getString("head_img").contains("guides%2F" + run + ".png?auth_key=")
                || list.getJSONObject("user").getString("head_img").contains("guides/" + run + ".png?auth_key="));
        assertEquals("member Store " + run, list.getJSONObject("store").getString("store_name"));

        // Changing to the guide already bound is refused. Changing to another guide with a reason
        // writes a def_change_guide row.
        assertEquals("\u8be5\u7ed1\u5b9a\u5bfc\u8d2d\u4e3a\u5f53\u524d\u5bfc\u8d2d", post("/mini/vip/changeUser", null, json("vip_id", vip, "user_id", guide)).getString("msg"));
        assertEquals("SUCCESS", post("/mini/vip/changeUser", null, json("vip_id", vip, "user_id", other, "reason", "moved")).getString("status"));
        assertEquals(other, one("def_vip", "vip_id", vip).get("user_id"));
        DBObject change = one("def_change_guide", "vip_id", vip);
        // guide_id holds the former guide and change_guide_id the new one.
        assertEquals("[" + guide + ", " + other + ", moved]", "[" + change.get("guide_id") + ", " + change.get("change_guide_id") + ", " + change.get("reason") + "]");
        assertEquals("Other " + run, post("/mini/vip/getUserInfo", null, json("vip_id", vip)).getJSONObject("data").getJSONObject("list").getJSONObject("user").getString("user_name"));
    }

    @Test
    public void bindingRulesScenesAndMessages() throws Exception {
        String phone = "136" + run.substring(16);
        // With no captcha stored for the phone, the bind is refused before any code check.
        assertEquals("\u624b\u673a\u53f7\u6682\u672a\u83b7\u53d6\u9a8c\u8bc1\u7801", post("/mini/vipBind", null, json("mini_appid", app, "phone", phone, "code", "1")).getString("msg"));
        // This captcha's time is long past.
        insert("def_captcha", new BasicDBObject("phone", phone).append("valid_code", "4711").append("time", "2020-01-01 00:00:00"));
        // A wrong code gets its own refusal, while the right code hits the expiry message, so the
        // code is checked before the age.
        assertEquals("\u9a8c\u8bc1\u7801\u9519\u8bef,\u8bf7\u91cd\u65b0\u8f93\u5165!", post("/mini/vipBind", null, json("mini_appid", app, "phone", phone, "code", "1")).getString("msg"));
        assertEquals("\u9a8c\u8bc1\u7801\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6\uff01", post("/mini/vipBind", null, json("mini_appid", app, "phone", phone, "code", "4711")).getString("msg"));
        JSONObject mini = miniBind("o_bad_" + run, phone, "Cy");
        // Without the iv the payload cannot be decrypted, and the refusal must leave no member for
        // that phone.
        mini.remove("iv");
        assertEquals("\u89e3\u5bc6\u5931\u8d25", post("/mini/vipBindMini", null, mini).getString("msg"));
        assertEquals(0, count("def_vip", new BasicDBObject("vip_phone", phone)));

        ObjectId scene = new ObjectId();
        insert("def_scene", new BasicDBObject("_id", scene).append("product_id", "p_" + run).append("user_id", guide));
        // A scene is found by its ObjectId hex and returns id, product_id and user_id; an unknown
        // id yields a null scene.
        JSONObject found = post("/mini/getSceneValue", null, json("scene_id", scene.toHexString())).getJSONObject("data").getJSONObject("scene");
        assertEquals("[" + scene.toHexString() + ", p_" + run + ", " + guide + "]", "[" + found.getString("id") + ", " + found.getString("product_id") + ", " + found.getString("user_id") + "]");
        assertNull(post("/mini/getSceneValue", null, json("scene_id", new ObjectId().toHexString())).getJSONObject("data").get("scene"));
        // Another corp's row is stored first, so subMessage must select by the corp of the
        // mini_appid, not take the first row.
        insert("def_submessage_param", new BasicDBObject("corp_code", "other_" + corp).append("pay_template_id", "t_other"));
        insert("def_submessage_param", new BasicDBObject("corp_code", corp).append("pay_template_id", "t_pay_" + run));
        JSONObject param = post("/mini/subMessage", null, json("mini_appid", app)).getJSONObject("data");
        assertEquals("[" + corp + ", t_pay_" + run + "]", "[" + param.get("corp_code") + ", " + param.get("pay_template_id") + "]");
    }

    @Test
    public void wardrobeKeepsListsAndRemovesPictures() {
        String cookie = session(guide, corp, "R4000");
        // The product's first_image_url is what the wardrobe lists for a product-type picture.
        String productId = post("/product/addProduct", cookie, json("product_no", "MEMBER-" + run, "product_name", "member Coat",
                "first_image_url", "http://127.0.0.1:18090/oss/member/coat.png")).getJSONObject("data").getString("product_id");
        String vip = vip("member_wardrobe_" + run, guide);
        String shirt = post("/mini/addPic", null, json("vip_id", vip, "image_url", "http://127.0.0.1:18090/oss/member/shirt.png")).getJSONObject("data").getString("id");
        post("/mini/addPic", null, json("vip_id", vip, "image_url", "http://127.0.0.1:18090/oss/member/hat.png"));
        post("/mini/addPic", null, json("vip_id", vip, "type", "product", "product_id", productId));
        // The same product is added twice, which gives two rows.
        post("/mini/addPic", null, json("vip_id", vip, "type", "product", "product_id", productId));
        // Another member sends shirt's id. The owner's count stays 4, so shirt is not taken over.
        post("/mini/addPic", null, json("vip_id", "member_else_" + run, "id", shirt, "image_url", "http://127.0.0.1:18090/oss/member/else.png"));
        // Four rows: shirt, hat and the product twice.
        assertEquals(4, count("def_vip_wardrobe", new BasicDBObject("vip_id", vip)));

        JSONArray list = post("/mini/picList", null, json("vip_id", vip)).getJSONObject("data").getJSONArray("list");
        // The four rows list as three entries, in insertion order. The coat entry comes from the
        // product's image and is signed like the uploads.
        assertEquals(3, list.size());
        assertTrue(list.getJSONObject(0).getString("image_url").startsWith("http://127.0.0.1:18090/oss/member/shirt.png?auth_key="));
        assertTrue(list.getJSONObject(2).getString("image_url").startsWith("http://127.0.0.1:18090/oss/member/coat.png?auth_key="));

        // A delete naming another member removes nothing. Only the owner's delete does.
        post("/mini/delPic", null, json("id", shirt, "vip_id", "member_else_" + run));
        assertEquals(4, count("def_vip_wardrobe", new BasicDBObject("vip_id", vip)));
        assertEquals("SUCCESS", post("/mini/delPic", null, json("id", shirt, "vip_id", vip)).getString("status"));
        assertEquals(3, count("def_vip_wardrobe", new BasicDBObject("vip_id", vip)));
        JSONArray left = post("/mini/picList", null, json("vip_id", vip)).getJSONObject("data").getJSONArray("list");
        assertTrue(left.getJSONObject(0).getString("image_url").startsWith("http://127.0.0.1:18090/oss/member/hat.png?auth_key="));
        // An unknown member gets an empty list, not an error.
        assertEquals(0, post("/mini/picList", null, json("vip_id", "nobody_" + run)).getJSONObject("data").getJSONArray("list").size());
    }

    /** The mini program's encrypted phone data, as WeChat gives it: AES of the session key. */
    JSONObject miniBind(String openid, String phone, String nick) throws Exception {
        // The first 16 characters of run become the AES key and characters 8 to 24 the iv, each 16
        // bytes, so this is AES-128.
        byte[] key = run.substring(0, 16).getBytes(StandardCharsets.UTF_8);
        byte[] iv = run.substring(8, 24).getBytes(StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The plaintext is the JSON {"phoneNumber": phone}. The endpoint is expected to read the
        // member's phone from it.
        String encrypted = Base64.getEncoder().encodeToString(aes.doFinal(json("phoneNumber", phone).toJSONString().getBytes(StandardCharsets.UTF_8)));
        Base64.Encoder b64 = Base64.getEncoder();
        // The key and iv travel Base64-encoded next to the encrypted data, so the endpoint can
        // decrypt with what the request carries.
        return json("mini_appid", app, "mini_openid", openid, "nick_name", nick, "vip_sex", "F", "team_id", "member_team", "user_id", guide,
                "session_key", b64.encodeToString(key), "iv", b64.encodeToString(iv), "encryptedData", encrypted);
    }

    String vip(String id, String user) {
        BasicDBObject vip = new BasicDBObject("vip_id", id).append("vip_name", "Vip " + id).append("corp_code", corp).append("is_active", "Y");
        // user_id is set only when a guide is given, so a null user leaves the member unbound.
        if (user != null) {
            vip.append("user_id", user);
        }
        insert("def_vip", vip);
        return id;
    }
}
