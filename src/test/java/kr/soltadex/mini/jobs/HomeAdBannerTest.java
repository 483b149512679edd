/*
 * Checks the home-page banners as the mini program and the back office list them. Banners are
 * added through addAdBanner or adBannerOne, and each banner's product_ids are returned resolved to
 * a productList. A levels call fixes their order. The mini list is expected to show only banners
 * with display "Y" that haven't been removed, in ascending order of level. The back-office list
 * still includes hidden banners.
 */
package kr.soltadex.mini.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** The banners of a corp's home page. */
public class HomeAdBannerTest extends HomeTest {
    /**
     * Adds a banner with a fixed image and the given display flag and products, and returns its
     * id. Both add endpoints are used this way.
     */
    private String add(String path, String display, String... product_ids) {
        return home(path, json("img_url", "/home/banner.png", "display", display, "product_ids", asList(product_ids)))
                .getJSONObject("data").getString("id");
    }

    private JSONArray list(JSONObject answer) {
        return answer.getJSONObject("data").getJSONArray("list");
    }

    @Test
    public void bannersShowTheirProductsInTheirLevelOrderUntilRemoved() {
        String shirt = product("shirt");
        String hat = product("hat");
        String a = add("addAdBanner", "Y", shirt, hat);
        String b = add("adBannerOne", "Y");
        String hidden = add("addAdBanner", "N");
        String gone = add("addAdBanner", "Y");
        // Levels: b is 1, a is 2, hidden is 3 and gone is 0. gone would come first, but it is
        // removed next.
        home("modifyAdBannerLevel", json("content", levels(a, "2", b, "1", hidden, "3", gone, "0")));
        home("modifyAdBanner", json("id", b, "product_ids", asList(hat)));
        home("removeAdBanner", json("id", gone));

        JSONArray shown = list(mini("queryAdBannerList", json()));
        // Ascending level gives b then a. hidden is left out because its display is "N".
        assertEquals(asList(b, a), strings(shown, "id"));
        assertEquals(asList("hat"), strings(shown.getJSONObject(0).getJSONArray("productList"), "product_name"));
        assertEquals(asList("shirt", "hat"), strings(shown.getJSONObject(1).getJSONArray("productList"), "product_name"));
        // The back office also lists the hidden banner, after the others by level.
        assertEquals(asList(b, a, hidden), strings(list(home("queryAdBannerList", json())), "id"));
    }

    @Test
    public void reorderingAnUnknownBannerFails() {
        // An id that matches no banner makes the whole level change fail.
        JSONObject answer = home("modifyAdBannerLevel", json("content", levels("5f0000000000000000000000", "1")));
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("修改失败", answer.getString("msg"));
    }
}
