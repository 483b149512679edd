package kr.soltadex.mini;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.bson.types.ObjectId;

import org.junit.Test;

public class SessionTest extends ApiTest {
    @Test
    public void theBackOfficeSeesItsOwnCorpsCarousels() {
        String template = "sess_" + new ObjectId();
        for (String corp : new String[]{"SESS_A", "SESS_B"}) {
            mongoTemplate.getCollection("def_home_carousel").insert(new BasicDBObject("corp_code", corp)
                    .append("is_active", "Y").append("template_id", template).append("title", "carousel of " + corp));
        }
        JSONObject answer = post("/mini/home/queryCarouselList", session("sess_user", "SESS_B", "admin"), json("id", template));
        JSONArray list = answer.getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals("carousel of SESS_B", list.getJSONObject(0).getString("title"));
    }
}
