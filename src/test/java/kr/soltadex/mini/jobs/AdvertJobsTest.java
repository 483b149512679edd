/*
 * Runs the advert endpoints against the test database, from creation in the back office to reading
 * and claiming in the mini program. Before each test, seed writes a new corp and its mini app id,
 * adds two coupon types, and creates two adverts with the R4000 cookie. Position 1 carries no
 * coupons. Position 2 carries two of the online type and one of the common type. Each run's ids
 * end in a new ObjectId hex, so records left by earlier runs never match these queries.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

/**
 * Adverts of the mini program: created in the back office, read and claimed in the mini program.
 */
public class AdvertJobsTest extends ApiTest {
    /**
     * Set again by seed before every test: the corp and its mini app id, the ids of the two coupon
     * types, and the back-office cookie.
     */
    String corp, app, online, common, cookie;

    @Before
    public void seed() {
        // A 24-character hex that is new on each run and keeps this run's corp and app ids apart
        // from all others.
        String run = new ObjectId().toHexString();
        corp = "ad_corp_" + run;
        app = "ad_app_" + run;
        // The corp is written straight to Mongo. Its mini_appid is the only key the mini endpoints
        // below receive, since they are called without a cookie.
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", corp).append("mini_appid", app));
        online = type("online");
        common = type("common");
        // The user id "ad_user" given here comes back later as the advert's creator_id.
        cookie = session("ad_user", corp, "R4000");
        post("/advert/create", cookie, json("position", "1", "template_id", "ad_tpl", "resource_url", "http://127.0.0.1:18090/oss/ad/start.png"));
        // The popup advert lists both coupon types, two of online and one of common, so the claim
        // test can show which of them are actually handed out.
        post("/advert/create", cookie, json("position", "2", "template_id", "ad_tpl", "resource_url", "http://127.0.0.1:18090/oss/ad/pop.png",
                "coupons", JSON.parseArray("[{\"ct_id\":\"" + online + "\",\"count\":2},{\"ct_id\":\"" + common + "\",\"count\":1}]")));
    }

    @Test
    public void createdAdvertsAreShownByPosition() {
        // The mini app id alone finds the corp's advert at the given position.
        JSONObject popup = post("/mini/advert/queryByType", null, json("mini_appid", app, "position", "2")).getJSONObject("data").getJSONObject("message");
        assertEquals(online, popup.getJSONArray("coupons").getJSONObject(0).getString("ct_id"));
        assertEquals("ad_user", popup.getString("creator_id"));
        // The stored URL comes back signed, with an auth_key query appended to it.
        assertTrue(popup.getString("resource_url").startsWith("http://127.0.0.1:18090/oss/ad/pop.png?auth_key="));
        JSONObject both = post("/mini/advert/query", null, json("mini_appid", app, "template_id", "ad_tpl")).getJSONObject("data");
        assertEquals("1", both.getJSONObject("startPage").getString("position"));
        // Equal created_date values show that the popup returned here is the same record that
        // queryByType returned.
        assertEquals(popup.getString("created_date"), both.getJSONObject("popup").getString("created_date"));
        // No position is sent, so the endpoint replies with its message asking for a query type.
        // This happens even though a cookie is present.
        assertEquals("请选择查询类型", post("/mini/advert/queryByType", cookie, json("template_id", "ad_tpl")).getString("msg"));
    }

    @Test
    public void popUpGivesItsOnlineCouponsOnce() {
        // A new vip id makes the coupon counts below begin at zero.
        String vip = "ad_vip_" + new ObjectId().toHexString();
        JSONObject claim = json("vip_id", vip, "method", "pop-up", "mini_appid", app);
        assertEquals("SUCCESS", post("/mini/advert/sendCoupon", null, claim).getString("status"));
        // This second, identical claim must add nothing. Two online coupons after both calls means
        // only the first claim counted.
        post("/mini/advert/sendCoupon", null, claim);
        assertEquals(2, mongoTemplate.getCollection("def_coupon").count(new BasicDBObject("vip_id", vip).append("coupon_type_id", online).append("channel_code", "activity")));
        // The common type listed on the advert is never handed out by a pop-up claim.
        assertEquals(0, mongoTemplate.getCollection("def_coupon").count(new BasicDBObject("vip_id", vip).append("coupon_type_id", common)));
    }

    /**
     * Adds an active coupon type of the run's corp that ends in 2099. The same ObjectId serves as
     * _id and, in hex, as coupon_type_id, and that hex is returned.
     */
    String type(String useType) {
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_coupon_type").insert(new BasicDBObject("_id", id).append("coupon_type_id", id.toHexString())
                .append("name", "ad " + useType).append("use_type", useType).append("corp_code", corp).append("is_active", "Y").append("end_date", "2099-12-31"));
        return id.toHexString();
    }
}
