/*
 * Drives the /mini/home endpoints end to end: templates and their default flag, level ordering and
 * removal rules, carousels, province settings, freight, geocoding, weather, ad-bar copies,
 * recommended products, main-push categories and partner groups. Each test calls corp() to seed a
 * def_corp row of its own and get a back-office cookie for it. Back-office calls go through ok()
 * with that cookie. Mini-program calls pass a null cookie and name the corp by its mini_appid,
 * which corp() sets to the corp code plus "_app". Calls that are expected to fail use post()
 * directly and check the returned msg.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.mini.ApiTest;

import org.junit.Test;

/**
 * Freight, home page templates, their other settings and weather, recommended products,
 * main-push categories and template groups (/mini/home).
 */
public class HomeTemplateJobsTest extends ApiTest {
    /**
     * Computed once when the class loads, so every test in one run shares it; the test's own part
     * of a name must come from the argument given to corp().
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Endpoint names are appended to this without a leading slash.
     */
    private static final String HOME = "/mini/home/";

    /** A corp of its own for each test (its mini program is "<corp>_app"); the back-office cookie. */
    private String corp(String name) {
        // Tests that need the code itself rebuild it the same way: corp("grp") yields "tpl_grp_" +
        // RUN, which templateGroupsAreSetAndListed recomputes to seed groups under that corp_code.
        String corp = "tpl_" + name + "_" + RUN;
        // The row is written straight into the collection; the freight "15" stored here is what
        // queryFreight is expected to return for this corp.
        mongoTemplate.getCollection("def_corp").insert(new BasicDBObject("corp_code", corp)
                .append("mini_appid", corp + "_app").append("freight", "15"));
        // The returned cookie is the one every back-office call of the test sends.
        return session("tpl_user", corp, "R4000", "tpl_team");
    }

    /**
     * Posts under HOME, fails the test unless status is SUCCESS, and returns the data object. A
     * caller that needs the msg of a failed call must use post() instead.
     */
    private JSONObject ok(String path, String cookie, JSONObject data) {
        JSONObject answer = post(HOME + path, cookie, data);
        // The whole answer is the assertion message, so a failure shows the server's msg next to
        // the status.
        assertEquals(answer.toJSONString(), "SUCCESS", answer.getString("status"));
        return answer.getJSONObject("data");
    }

    /**
     * isDefault "Y" asks for a default template; tests pass null for an ordinary one. The new
     * template's id is read from the add answer.
     */
    private String template(String cookie, String name, String isDefault) {
        return ok("addTemplate", cookie, json("name", name, "is_default", isDefault)).getString("id");
    }

    /**
     * Collects, in templateList order, the names of the templates flagged is_default "Y", so a
     * test can check that exactly one default exists per corp.
     */
    private List<String> defaults(String cookie) {
        JSONArray list = ok("templateList", cookie, json()).getJSONArray("list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if ("Y".equals(list.getJSONObject(i).getString("is_default"))) {
                names.add(list.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }

    /**
     * value is the previous setting returned by System.setProperty. null means the property was
     * unset before, and System.setProperty rejects a null value, so the property is cleared
     * instead.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * The argument is the corp code whose "_app" form is the appid. A null openid asks as an
     * anonymous visitor, and the first entry of list is returned.
     */
    private JSONObject home(String corpCookieName, String miniOpenid) {
        JSONObject data = ok("queryTemplateInfo", null, json("mini_appid", corpCookieName + "_app", "mini_openid", miniOpenid));
        return data.getJSONArray("list").getJSONObject(0);
    }

    @Test
    public void templatesAreAddedEditedOrderedAndRemoved() {
        String cookie = corp("tpl");
        // first starts as the default template and second as an ordinary one.
        String first = template(cookie, "tpl_first", "Y");
        String second = template(cookie, "tpl_second", null);
        // Levels 1 for second and 2 for first; templateList is then expected in level order, so
        // second comes before first.
        ok("modifyTemplateLevel", cookie, json("content", Arrays.asList(json("template_id", second, "level", 1),
                json("template_id", first, "level", 2))));
        assertEquals("SUCCESS", post(HOME + "editTemplate", cookie, json("id", first, "name", "tpl_first_b")).getString("status"));
        JSONArray list = ok("templateList", cookie, json()).getJSONArray("list");
        assertEquals(Arrays.asList("tpl_second", "tpl_first_b"), strings(list, "name"));
        // The rename leaves the default flag alone: first is still "Y".
        assertEquals(Arrays.asList("N", "Y"), strings(list, "is_default"));

        ok("removeTemplate", cookie, json("id", second));
        // After the removal only first's template_id is left in the list.
        assertEquals(Arrays.asList(first), strings(ok("templateList", cookie, json()).getJSONArray("list"), "template_id"));
        // A level list naming a template that does not exist is expected to fail with the message
        // "修改失败".
        JSONObject unknown = post(HOME + "modifyTemplateLevel", cookie, json("content", Arrays.asList(json("template_id", "tpl_none", "level", 1))));
        assertEquals("修改失败", unknown.getString("msg"));
    }

    @Test
    public void eachCorpKeepsItsOwnDefaultTemplate() {
        String one = corp("defA");
        String two = corp("defB");
        template(one, "tpl_a", "Y");
        template(two, "tpl_b1", "Y");
        String b2 = template(two, "tpl_b2", null);
        // Making b2 the default is expected to clear tpl_b1's flag in corp two only; corp one's
        // tpl_a keeps its flag.
        ok("editTemplate", two, json("id", b2, "is_default", "Y"));
        assertEquals(Arrays.asList("tpl_a"), defaults(one));
        assertEquals(Arrays.asList("tpl_b2"), defaults(two));
    }

    @Test
    public void theMiniProgramSeesTheDisplayedPartsOfItsDefaultTemplate() {
        String cookie = corp("mini");
        // Recomputes the code corp("mini") built, so name + "_app" is that corp's appid.
        String name = "tpl_mini_" + RUN;
        String current = template(cookie, "tpl_home", "Y");
        String other = template(cookie, "tpl_other", null);
        // One displayed carousel and one hidden one; only the displayed one should reach the mini
        // program.
        ok("addCarousel", cookie, json("template_id", current, "display", "Y", "img_url", "tpl/shown.jpg"));
        ok("addCarousel", cookie, json("template_id", current, "display", "N", "img_url", "tpl/hidden.jpg"));
        // A second corp with its own default template, whose templates must not show up in this
        // corp's list.
        template(corp("miniOther"), "tpl_foreign", "Y");

        // Read from the freight stored by corp().
        assertEquals("15", ok("queryFreight", null, json("mini_appid", name + "_app")).getString("freight"));
        // An appid with no def_corp row is expected to get "49".
        assertEquals("49", ok("queryFreight", null, json("mini_appid", "tpl_no_app")).getString("freight"));
        JSONObject home = home(name, null);
        assertEquals(1, home.getJSONArray("homeCarouselList").size());
        // Checked with contains, because the URL that comes back may carry more than the stored
        // path.
        assertTrue(home.getJSONArray("homeCarouselList").getJSONObject(0).getString("img_url").contains("tpl/shown.jpg"));
        assertEquals(Arrays.asList("tpl_home", "tpl_other"), strings(home.getJSONArray("templateList"), "name"));
        // is_now marks the template being shown, which for queryTemplateInfo is the default one.
        assertEquals(Arrays.asList("Y", "N"), strings(home.getJSONArray("templateList"), "is_now"));

        // findTemplate opens the non-default template: it has no carousels, and is_now now marks
        // it instead of tpl_home.
        JSONObject found = ok("findTemplate", null, json("template_id", other)).getJSONArray("list").getJSONObject(0);
        assertEquals(0, found.getJSONArray("homeCarouselList").size());
        assertEquals(Arrays.asList("N", "Y"), strings(found.getJSONArray("templateList"), "is_now"));
    }

    @Test
    public void aTemplateWithCarouselsOrProvincesIsNotRemoved() {
        String cookie = corp("keep");
        String withCarousel = template(cookie, "tpl_carousel", null);
        String withProvinces = template(cookie, "tpl_provinces", null);
        // Either a carousel or a province setting is enough to block the removal; each case is
        // tried with its own template.
        ok("addCarousel", cookie, json("template_id", withCarousel, "display", "Y"));
        ok("addOther", cookie, json("id", withProvinces, "provinces", Arrays.asList("tpl_P1")));
        assertEquals("该模板下存在滚播图片,不能删除", post(HOME + "removeTemplate", cookie, json("id", withCarousel)).getString("msg"));
        assertEquals("该模板下存在其它设置,不能删除", post(HOME + "removeTemplate", cookie, json("id", withProvinces)).getString("msg"));

        // Emptying the province list through editOther is enough for the removal to go through.
        ok("editOther", cookie, json("id", withProvinces, "provinces", new JSONArray()));
        ok("removeTemplate", cookie, json("id", withProvinces));
        // Once the template is removed, queryOther for its id returns no "other" object.
        assertNull(ok("queryOther", cookie, json("id", withProvinces)).get("other"));
        assertEquals(Arrays.asList("tpl_carousel"), strings(ok("templateList", cookie, json()).getJSONArray("list"), "name"));
    }

    @Test
    public void queryAddressGeocodesTheCoordinates() {
        // Coordinates near the city expected below; the answer nests the city under
        // result.address_component.
        JSONObject address = ok("queryAddress", null, json("lat", "39.9", "lng", "116.4"));
        assertEquals("北京市", address.getJSONObject("result").getJSONObject("address_component").getString("city"));
    }

    @Test
    public void couponTemplateCopiesAnAdBarUndisplayed() {
        String cookie = corp("copy");
        String template = template(cookie, "tpl_copy", null);
        // The name carries RUN, so the lookup by name below finds only this run's bars.
        String name = "tpl_coupons_" + RUN;
        // One entry of type "3" carrying a coupon id, which the copy must keep.
        String bar = ok("addAdBar", cookie, json("template_id", template, "name", name,
                "list", Arrays.asList(json("type", "3", "coupon_ids", Arrays.asList("tpl_k1"))))).getString("id");
        ok("couponTemplate", cookie, json("id", bar));
        // Read straight from the collection: the original bar and its copy share the name, so
        // exactly two documents are expected.
        List<?> bars = mongoTemplate.getCollection("def_home_ad_bar").find(new BasicDBObject("name", name)).toArray();
        assertEquals(2, bars.size());
        // The second document found is treated as the copy.
        JSONObject copy = (JSONObject) JSONObject.toJSON(bars.get(1));
        // The copy is not displayed but stays on the same template and keeps the coupon list.
        assertEquals("N", copy.getString("display"));
        assertEquals(template, copy.getString("template_id"));
        assertEquals("tpl_k1", copy.getJSONArray("list").getJSONObject(0).getJSONArray("coupon_ids").getString(0));
    }

    @Test
    public void otherSettingsKeepProvincesApartWithinACorp() {
        String cookie = corp("oth");
        String first = template(cookie, "tpl_o1", null);
        String second = template(cookie, "tpl_o2", null);
        ok("addOther", cookie, json("id", first, "provinces", Arrays.asList("tpl_P1", "tpl_P2")));
        // editOther replaces the list: P2 is dropped and P3 is added.
        ok("editOther", cookie, json("id", first, "provinces", Arrays.asList("tpl_P1", "tpl_P3")));
        assertEquals(Arrays.asList("tpl_P1", "tpl_P3"), ok("queryOther", cookie, json("id", first)).getJSONObject("other").getJSONArray("provinces"));

        // P3 now belongs to the first template, so a second template of the same corp may not
        // claim it.
        JSONObject clash = post(HOME + "addOther", cookie, json("id", second, "provinces", Arrays.asList("tpl_P3")));
        assertEquals("有模板中存在相同省份,请重新选择", clash.getString("msg"));
        // P2 was freed by the edit above, so it is accepted here.
        ok("addOther", cookie, json("id", second, "provinces", Arrays.asList("tpl_P2")));
        // another corp may choose the same provinces
        String foreign = corp("othB");
        // P1 is still held by a template of the first corp.
        ok("addOther", foreign, json("id", template(foreign, "tpl_o3", null), "provinces", Arrays.asList("tpl_P1")));
    }

    @Test
    public void returnInfoAsksTheWeatherOfTheCity() {
        // setProperty returns the previous value, which is kept so the finally block can put it
        // back. These JVM-wide settings send the plain-HTTP requests of HttpURLConnection-based
        // clients through the local port given.
        String host = System.setProperty("http.proxyHost", "127.0.0.1");
        String port = System.setProperty("http.proxyPort", "18092");
        try {
            JSONObject weather = ok("returnInfo", null, json("city", "上海"));
            assertEquals("上海", weather.getJSONObject("data").getString("city"));
        } finally {
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
        }
    }

    @Test
    public void recommendedProductsAreListedInTheirOrderAndRemoved() {
        String cookie = corp("sel");
        String template = template(cookie, "tpl_sel", null);
        // Products are created through the product endpoint, with one fractional price and one
        // whole price.
        String p1 = post("/product/addProduct", cookie, json("product_name", "tpl_p1", "product_price", 10.5)).getJSONObject("data").getString("product_id");
        String p2 = post("/product/addProduct", cookie, json("product_name", "tpl_p2", "product_price", 20)).getJSONObject("data").getString("product_id");
        // id takes several product ids separated by commas.
        ok("addSelWellProduct", cookie, json("template_id", template, "id", p1 + "," + p2));
        // Adding p1 a second time must not create a second entry, hence two entries below.
        ok("addSelWellProduct", cookie, json("template_id", template, "id", p1));
        JSONArray list = ok("listSelWellProduct", cookie, json("template_id", template)).getJSONArray("list");
        assertEquals(2, list.size());
        // The list order is not yet fixed, so each sel_well_id is found through its product's
        // position in the list.
        String s1 = list.getJSONObject(strings(list, "product_id").indexOf(p1)).getString("sel_well_id");
        String s2 = list.getJSONObject(strings(list, "product_id").indexOf(p2)).getString("sel_well_id");

        // s2 gets level 1 and s1 gets level 2, so p2 is listed first.
        ok("modSelWellProductLevel", cookie, json("content", Arrays.asList(json("id", s2, "level", 1), json("id", s1, "level", 2))));
        list = ok("listSelWellProduct", cookie, json("template_id", template)).getJSONArray("list");
        assertEquals(Arrays.asList("tpl_p2", "tpl_p1"), strings(list, "product_name"));
        // The whole price 20 is expected back as "20.0".
        assertEquals(Arrays.asList("20.0", "10.5"), strings(list, "product_price"));
        ok("modSelWellProduct", cookie, json("sel_well_id", s2, "is_show", "N"));
        // With s2 hidden, filtering on is_show "Y" leaves only p1.
        assertEquals(Arrays.asList(p1), strings(ok("listSelWellProduct", cookie, json("template_id", template, "is_show", "Y")).getJSONArray("list"), "product_id"));
        ok("delSelWellProduct", cookie, json("sel_well_id", s1));
        // Without the is_show filter, the hidden p2 is still listed after s1 is deleted.
        assertEquals(Arrays.asList(p2), strings(ok("listSelWellProduct", cookie, json("template_id", template)).getJSONArray("list"), "product_id"));
    }

    @Test
    public void mainPushCategoriesAreListedInTheirOrderAndRemoved() {
        String cookie = corp("push");
        String template = template(cookie, "tpl_push", null);
        // No is_show is given here, yet this category appears in the is_show "Y" listing below.
        ok("addMainPushCategory", cookie, json("template_id", template, "mainpush_category_name", "tpl_m1", "category_id", "tpl_c1", "pic_url", "tpl/m1.png"));
        ok("addMainPushCategory", cookie, json("template_id", template, "mainpush_category_name", "tpl_m2", "category_id", "tpl_c2", "is_show", "N"));
        JSONArray list = ok("listMainPushCategory", cookie, json("template_id", template)).getJSONArray("list");
        List<String> names = strings(list, "mainpush_category_name");
        // Ids are looked up by name, because the listing order is not asserted before the levels
        // are set.
        String m1 = list.getJSONObject(names.indexOf("tpl_m1")).getString("mainpush_category_id");
        String m2 = list.getJSONObject(names.indexOf("tpl_m2")).getString("mainpush_category_id");

        ok("modMainPushCategoryLevel", cookie, json("content", Arrays.asList(json("id", m2, "level", 1), json("id", m1, "level", 2))));
        // The edit shows m2 again, renames it and adds a push_url.
        ok("modMainPushCategory", cookie, json("mainpush_category_id", m2, "is_show", "Y", "mainpush_category_name", "tpl_m2b", "push_url", "/tpl/2"));
        list = ok("listMainPushCategory", cookie, json("template_id", template, "is_show", "Y")).getJSONArray("list");
        assertEquals(Arrays.asList("tpl_m2b", "tpl_m1"), strings(list, "mainpush_category_name"));
        // m1 was added without a push_url, so it comes back null.
        assertEquals(Arrays.asList("/tpl/2", null), strings(list, "push_url"));
        ok("delMainPushCategory", cookie, json("mainpush_category_id", m1));
        assertEquals(Arrays.asList(m2), strings(ok("listMainPushCategory", cookie, json("template_id", template)).getJSONArray("list"), "mainpush_category_id"));
    }

    @Test
    public void templateGroupsAreSetAndListed() {
        String cookie = corp("grp");
        // Same code as corp("grp") built, so the seeded groups belong to this test's corp.
        String corp = "tpl_grp_" + RUN;
        String template = template(cookie, "tpl_grp", null);
        // Groups are inserted directly as active rows of the corp.
        for (String group : new String[]{"g1", "g2"}) {
            mongoTemplate.getCollection("def_partner_group").insert(new BasicDBObject("group_id", corp + group)
                    .append("group_name", group).append("corp_code", corp).append("is_active", "Y"));
        }
        JSONObject none = ok("listTemplateGroup", cookie, json("template_id", template));
        assertEquals(0, none.getJSONArray("partner_group_info").size());
        // Before any group is set, all_partner_group still lists every active group of the corp.
        assertEquals(Arrays.asList(corp + "g1", corp + "g2"), strings(none.getJSONArray("all_partner_group"), "group_id"));

        ok("setUpTemplateGroup", cookie, json("template_id", template, "group_id", corp + "g1," + corp + "g2"));
        // A second call replaces the first: only g2 stays attached.
        ok("setUpTemplateGroup", cookie, json("template_id", template, "group_id", corp + "g2"));
        JSONObject set = ok("listTemplateGroup", cookie, json("template_id", template));
        assertEquals(Arrays.asList(corp + "g2"), set.getJSONArray("partner_group_id"));
        assertEquals(Arrays.asList("g2"), strings(set.getJSONArray("partner_group_info"), "group_name"));

        // g2 is already attached to tpl_grp, so attaching it to a new template is expected to
        // fail.
        JSONObject taken = post(HOME + "setUpTemplateGroup", cookie, json("template_id", template(cookie, "tpl_grp2", null), "group_id", corp + "g2"));
        assertEquals("该组已存在其他模板中！", taken.getString("msg"));
    }

    @Test
    public void aPartnerSeesTheTemplateOfItsGroupWithItsCommissionRates() {
        String cookie = corp("rate");
        // Same code as corp("rate") built, so the group and associate rows below belong to this
        // corp.
        String corp = "tpl_rate_" + RUN;
        // The default template has no recommended products, which tells it apart from the group
        // template.
        template(cookie, "tpl_default", "Y");
        String groupTemplate = template(cookie, "tpl_group", null);
        // The rates 8.0 and 3.0 are expected to come back on each recommended product the partner
        // sees.
        mongoTemplate.getCollection("def_partner_group").insert(new BasicDBObject("group_id", corp + "g")
                .append("corp_code", corp).append("is_active", "Y").append("first_level_rate", 8.0).append("second_level_rate", 3.0));
        // the partner record that /mini/addAssociate writes
        mongoTemplate.getCollection("def_associate").insert(new BasicDBObject("open_id", corp + "_open")
                .append("group_id", corp + "g").append("corp_code", corp).append("is_active", "Y"));
        String product = post("/product/addProduct", cookie, json("product_name", "tpl_rated")).getJSONObject("data").getString("product_id");
        ok("setUpTemplateGroup", cookie, json("template_id", groupTemplate, "group_id", corp + "g"));
        ok("addSelWellProduct", cookie, json("template_id", groupTemplate, "id", product));
        // A hidden main-push category, which the partner must not see.
        ok("addMainPushCategory", cookie, json("template_id", groupTemplate, "mainpush_category_name", "tpl_hidden", "is_show", "N"));

        // An anonymous visitor gets the default template and therefore no recommended products.
        assertEquals(0, home(corp, null).getJSONArray("selWellProductList").size());
        // The associate's openid leads through its group to the group template.
        JSONObject home = home(corp, corp + "_open");
        JSONObject rated = home.getJSONArray("selWellProductList").getJSONObject(0);
        assertEquals("tpl_rated", rated.getString("product_name"));
        assertEquals(8.0, rated.getDoubleValue("first_level_rate"), 0);
        assertEquals(3.0, rated.getDoubleValue("second_level_rate"), 0);
        assertEquals(0, home.getJSONArray("mainPushCategoryList").size());
    }
}
