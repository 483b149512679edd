/*
 * Checks a template's carousel items, listed by level, and lookups and changes of single items
 * from another corp's session. Items are added with a display flag and an optional product. The
 * mini list shows displayed items that haven't been removed, in ascending order of level, with
 * signed image URLs and the product resolved. The back-office list also shows hidden items. A
 * query from another corp's session finds nothing, and a modify from it fails without changing the
 * stored record.
 */
package kr.soltadex.mini.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.types.ObjectId;
import org.junit.Test;

/** The carousel of a home page template. */
public class HomeCarouselTest extends HomeTest {
    /**
     * Adds an item to the template with the given image, display flag and product id, which may be
     * null, and returns its id.
     */
    private String add(String tpl, String img, String display, String product_id) {
        return home("addCarousel", json("template_id", tpl, "img_url", img, "display", display, "product_id", product_id))
                .getJSONObject("data").getString("id");
    }

    private JSONArray list(JSONObject answer) {
        return answer.getJSONObject("data").getJSONArray("list");
    }

    @Test
    public void carouselsAreListedInTheirLevelOrderUntilRemoved() {
        String tpl = "home_tpl_" + corp;
        String shirt = product("shirt");
        String a = add(tpl, "/home/a.png", "Y", shirt);
        String b = add(tpl, "/home/b.png", "Y", null);
        String hidden = add(tpl, "/home/c.png", "N", null);
        String gone = add(tpl, "/home/d.png", "Y", null);
        // hidden gets no level in this change.
        assertEquals("SUCCESS", home("modifyCarouselLevel", json("content", levels(a, "2", b, "1", gone, "0"))).getString("status"));
        home("modifyCarousel", json("id", b, "img_url", "/home/b2.png"));
        home("removeCarousel", json("id", gone));

        JSONArray shown = list(mini("queryCarouselList", json("id", tpl)));
        assertEquals(asList(b, a), strings(shown, "id"));
        // The modified image path comes back signed, with an auth_key query appended.
        assertTrue(shown.getJSONObject(0).getString("img_url").startsWith("http://127.0.0.1:18090/oss/home/b2.png?auth_key="));
        assertEquals("shirt", shown.getJSONObject(1).getJSONObject("product").getString("product_name"));
        // The back office lists hidden, which got no level, before b and a.
        assertEquals(asList(hidden, b, a), strings(list(home("queryCarouselList", json("id", tpl))), "id"));
        JSONObject one = home("queryCarouselOne", json("id", hidden)).getJSONObject("data").getJSONObject("message");
        assertTrue(one.getString("img_url").startsWith("http://127.0.0.1:18090/oss/home/c.png?auth_key="));
    }

    @Test
    public void oneCarouselIsLookedUpByIdInTheSessionCorpOnly() {
        String id = add("home_tpl_" + corp, "/home/a.png", "Y", null);
        // A query without an id answers with its message asking for an id.
        assertEquals("请输入需要查询的id", home("queryCarouselOne", json()).getString("msg"));
        // The same user, but in a session of a different corp.
        String other = session("home_user", "home_other_" + corp, "R4000");
        JSONObject answer = post("/mini/home/queryCarouselOne", other, json("id", id));
        assertEquals("SUCCESS", answer.getString("status"));
        // The lookup still answers SUCCESS, but with no message, because the item belongs to
        // another corp.
        assertNull(answer.getJSONObject("data").get("message"));
        assertEquals("修改失败", post("/mini/home/modifyCarousel", other, json("id", id, "img_url", "/home/other.png")).getString("msg"));
        // The stored image is unchanged after the other corp's failed modify.
        assertEquals("/home/a.png", mongoTemplate.getCollection("def_home_carousel").findOne(new ObjectId(id)).get("img_url"));
    }
}
