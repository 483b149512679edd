/*
 * Checks the floors of a home page template. Each floor has an image item and a product item,
 * which resolves its product_ids to product records on read. The tests depend on call order: add
 * sets tpl, so it must run before any list query. A floor added through addAdBar only reaches the
 * mini list after modifyDisplay. Levels order the shown floors, and a copy appears only in the
 * back office, with display "N".
 */
package kr.soltadex.mini.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.junit.Test;

/** The floors (ad bars) of a home page template. */
public class HomeAdBarTest extends HomeTest {
    /**
     * Set by add from the corp, so it holds this test's template id only after the first add.
     */
    private String tpl;

    private String add(String path, String name, JSONArray items) {
        tpl = "home_tpl_" + corp;
        return home(path, json("template_id", tpl, "name", name, "list", items, "display", "Y")).getJSONObject("data").getString("id");
    }

    private JSONArray list(JSONObject answer) {
        return answer.getJSONObject("data").getJSONArray("list");
    }

    /**
     * Item 0 is an image and item 1 holds the products, so the product lists below are read at
     * index 1.
     */
    private JSONArray items(String... product_ids) {
        JSONArray items = new JSONArray();
        items.add(json("type", "1", "img_url", "/home/floor.png"));
        items.add(json("type", "2", "product_ids", asList(product_ids)));
        return items;
    }

    @Test
    public void floorsShowTheirProductsInTheirLevelOrderOnceDisplayed() {
        String shirt = product("shirt");
        String hat = product("hat");
        String first = add("addAdBar", "first", items(shirt, hat));
        String second = add("adBarOne", "second", items(hat));
        String gone = add("adBarOne", "gone", items());
        // Although it was sent with display "Y", the floor from addAdBar is not in the mini list
        // until modifyDisplay is called.
        assertFalse(strings(list(mini("queryAdBarList", json("id", tpl))), "id").contains(first));

        home("modifyDisplay", json("id", first, "display", "Y"));
        // second has level 1 and first has level 2, so second is listed first.
        home("modifyAdBarLevel", json("content", levels(first, "2", second, "1")));
        home("modifyAdBar", json("id", second, "name", "second floor"));
        home("removeAdBar", json("id", gone));

        JSONArray shown = list(mini("queryAdBarList", json("id", tpl)));
        assertEquals(asList(second, first), strings(shown, "id"));
        assertEquals("second floor", shown.getJSONObject(0).getString("name"));
        // Products are resolved in the order of product_ids.
        JSONArray products = shown.getJSONObject(1).getJSONArray("list").getJSONObject(1).getJSONArray("products");
        assertEquals(asList("shirt", "hat"), strings(products, "product_name"));
        JSONObject info = home("adBarInfo", json("id", first)).getJSONObject("data").getJSONObject("HomeAdBar");
        assertEquals(asList("shirt", "hat"), strings(info.getJSONArray("list").getJSONObject(1).getJSONArray("products"), "product_name"));
        // Products are looked up again on each read, so deleting hat from def_product removes it
        // from the floor's info.
        mongoTemplate.getCollection("def_product").remove(new BasicDBObject("product_id", hat));
        info = home("adBarInfo", json("id", first)).getJSONObject("data").getJSONObject("HomeAdBar");
        assertEquals(asList("shirt"), strings(info.getJSONArray("list").getJSONObject(1).getJSONArray("products"), "product_name"));
    }

    @Test
    public void aCopiedFloorWaitsHiddenInTheBackOffice() {
        String floor = add("adBarOne", "copied", items());
        JSONObject answer = home("copyAdBar", json("id", floor));
        assertEquals("新增成功", answer.getString("msg"));
        JSONArray all = list(home("queryAdBarList", json("id", tpl)));
        // The copy keeps the original's name.
        assertEquals(asList("copied", "copied"), strings(all, "name"));
        List<String> display = strings(all, "display");
        Collections.sort(display);
        // One of the two floors has display "N". The next check shows it is the copy, since only
        // the original reaches the mini list.
        assertEquals(asList("N", "Y"), display);
        assertEquals(asList(floor), strings(list(mini("queryAdBarList", json("id", tpl))), "id"));
    }
}
