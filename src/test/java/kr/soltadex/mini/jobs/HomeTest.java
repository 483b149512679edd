package kr.soltadex.mini.jobs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;

/**
 * A corp of its own for each test (its mini program appid in def_corp, which no handler writes) and
 * a back-office session of it; the home page parts are posted to /mini/home.
 */
public abstract class HomeTest extends ApiTest {
    protected String corp;
    protected String appid;
    protected String cookie;

    @Before
    public void corp() {
        corp = "home_corp_" + new ObjectId();
        appid = "home_app_" + new ObjectId();
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", corp).append("mini_appid", appid));
        cookie = session("home_user", corp, "R4000");
    }

    protected JSONObject home(String path, JSONObject data) {
        return post("/mini/home/" + path, cookie, data);
    }

    /** The same path as the mini program calls it: no session, the corp by its appid. */
    protected JSONObject mini(String path, JSONObject data) {
        data.put("mini_appid", appid);
        return post("/mini/home/" + path, null, data);
    }

    /** A product added through the back office; its product_id. */
    protected String product(String name) {
        JSONObject answer = post("/product/addProduct", cookie, json("product_name", name, "first_image_url", "/home/" + name + ".png",
                "product_image_url", JSONArray.parseArray("[{\"image_url\":\"/home/" + name + "_1.png\"}]")));
        return answer.getJSONObject("data").getString("product_id");
    }

    protected static JSONArray levels(String... idLevel) {
        JSONArray content = new JSONArray();
        for (int i = 0; i < idLevel.length; i += 2) {
            content.add(json("id", idLevel[i], "level", Integer.valueOf(idLevel[i + 1])));
        }
        return content;
    }
}
