/*
 * Exercises the product, shop, favourites and shopping-cart endpoints of the mini program and of
 * the back office through ApiTest helpers, checking answers and stored MongoDB documents. seed
 * gives each test a run suffix, a corp and app, an admin session, a member with an open id, two
 * spec definitions and a two-level category where tops is the parent of shirts. Most tests start
 * from shirtAndCap, which imports three SKUs through the first import template; products and SKUs
 * are then found again through the product numbers and SKU codes built from no. Exports run
 * asynchronously, and exported() polls log_output until the requested one has finished.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import jxl.Workbook;

import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/**
 * Product favourites, categories, brands and codes, the shop, the shopping cart,
 * product administration and product import and export. Each test has its own corp, mini
 * program, admin, member, specs and categories; products and SKUs come in through the import.
 */
public class ProductJobsTest extends ApiTest {
    /**
     * no is "SHOP" plus the last 8 characters of run. Every product number and SKU code starts
     * with it, so searches and export filters on it only reach this test's products.
     */
    String run, corp, app, admin, vip, openid, cookie, tops, shirts, shirtsName, no;

    @Before
    public void seed() {
        run = new ObjectId().toHexString();
        corp = "shop_corp_" + run;
        app = "shop_app_" + run;
        admin = "shop_admin_" + run;
        vip = "shop_vip_" + run;
        openid = "shop_open_" + run;
        no = "SHOP" + run.substring(16);
        insert("def_corp", json("corp_code", corp, "mini_appid", app));
        insert("def_user", json("user_id", admin, "user_name", "Admin " + run, "corp_code", corp));
        insert("def_vip", json("vip_id", vip, "vip_name", "Vip " + run, "vip_phone", "139" + run.substring(16), "mini_openid", openid,
                "mini_appid", app, "corp_code", corp, "is_active", "Y"));
        // Two spec documents are created for the corp; listWantBook later reports spec_name values
        // taken from them, and backOfficeAdministersProducts expects the first of these names.
        for (String spec : new String[]{"颜色", "尺码"}) {
            ObjectId id = new ObjectId();
            insert("def_spec", json("_id", id, "spec_id", id.toHexString(), "name", spec, "corp_code", corp, "creator_id", "sys"));
        }
        shirtsName = "shop Shirts " + run;
        // tops is a root category (parent_id null) and shirts is its child; the shop's category
        // list at its root shows only tops.
        tops = category("shop Tops " + run, null);
        shirts = category(shirtsName, tops);
        cookie = session(admin, corp, "R4000");
    }

    /** Imports a shirt (two SKUs, 100.0 each) and a cap (one SKU, 25.5); their product ids. */
    String[] shirtAndCap() throws Exception {
        // The two shirt rows share the product number no + "-S", so they make one product with two
        // SKUs (stock 5 and 3). The cap row has empty size columns and one SKU with stock 7.
        JSONObject answer = upload("/product/inputProduct", sheet(
                row("shop Shirt", "100", "100", shirtsName, no + "-S", "已上架", no + "-S-RM", "R", "红", "M", "M", "5"),
                row("shop Shirt", "100", "100", shirtsName, no + "-S", "已上架", no + "-S-RL", "R", "红", "L", "L", "3"),
                row("shop Cap", "30", "25.5", shirtsName, no + "-C", "已上架", no + "-C-BF", "B", "蓝", "", "", "7")));
        assertEquals("导入成功", answer.getString("msg"));
        return new String[]{productId(no + "-S"), productId(no + "-C")};
    }

    @Test
    public void favouritesCategoriesBrandsAndCodes() throws Exception {
        String[] p = shirtAndCap();
        // Calling addProduct with an existing product_id updates that product, setting the brand,
        // image and category_name that the queries below group by.
        post("/product/addProduct", cookie, json("product_id", p[0], "brand_name", "shop North", "first_image_url", "/shop/shirt.png", "category_name", "Shirts"));
        post("/product/addProduct", cookie, json("product_id", p[1], "brand_name", "shop South", "first_image_url", "/shop/cap.png", "category_name", "Caps"));
        for (String id : p) {
            assertEquals("收藏成功", post("/mini/product/collectProduct", null, json("product_id", id, "mini_openid", openid)).getString("msg"));
        }
        JSONObject favorites = post("/mini/product/favorites", null, json("mini_openid", openid, "page_num", 0, "page_size", 10)).getJSONObject("data");
        assertEquals(2, favorites.getIntValue("count"));
        assertEquals("[shop Cap, shop Shirt]", sorted(strings(favorites.getJSONArray("message"), "product_name")));
        // There are two cancel endpoints, each used for one product here; both answer the same
        // message and together they empty the collection.
        assertEquals("取消收藏成功", post("/mini/product/cancelCollectProduct", null, json("product_id", p[0], "mini_openid", openid)).getJSONObject("data").getString("message"));
        assertEquals("取消收藏成功", post("/mini/product/cancelCollect", null, json("product_id", p[1], "mini_openid", openid)).getJSONObject("data").getString("message"));
        assertEquals(0, count("def_product_collection", json("mini_openid", openid)));

        JSONArray categories = post("/mini/product/queryCategory", null, json("mini_appid", app)).getJSONObject("data").getJSONArray("list");
        assertEquals(1, categories.size());
        // queryCategory returns one group whose first child item carries one of the two imported
        // product ids.
        assertTrue(Arrays.asList(p).contains(categories.getJSONObject(0).getJSONArray("child_category").getJSONObject(0).getString("product_id")));
        JSONArray v2 = post("/mini/product/queryCategoryV2", null, json("mini_appid", app)).getJSONObject("data").getJSONArray("class");
        // queryCategoryV2 groups by the category_name set above, giving "Caps" and "Shirts".
        assertEquals(2, v2.size());
        assertEquals("[Caps, Shirts]", sorted(strings(v2, "name")));
        assertEquals("[Caps, Shirts]", sorted(strings(post("/mini/product/queryCategoryList", cookie, json()).getJSONObject("data").getJSONArray("class"), "name")));
        assertEquals("[shop North, shop South]", sorted(strings(post("/mini/product/queryBrandList", null, json("mini_appid", app)).getJSONObject("data").getJSONArray("brandList"), "name")));

        JSONObject code = post("/mini/product/createMiniQrCode", cookie, json("product_ids", JSON.parseArray("[\"" + p[0] + "\"]"), "corp_code", corp)).getJSONObject("data");
        byte[] png = new RestTemplate().getForObject(code.getString("url"), byte[].class);
        // A PNG file begins with byte 0x89 followed by "PNG", so bytes 1 to 3 spell "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        JSONObject info = post("/mini/product/infoByCodeId", null, json("code_id", code.getString("code_id"))).getJSONObject("data").getJSONObject("message");
        assertEquals(p[0], info.getJSONObject("param").getString("product_id"));
        // Reading the product back by code_id marks the code's log record as read.
        assertEquals("Y", one("log_mp_code", "_id", new ObjectId(code.getString("code_id"))).get("is_read"));
    }

    @Test
    public void shopSearchesShowsAndBooks() throws Exception {
        String[] p = shirtAndCap();
        // The search text is no, which appears only in the product numbers, yet both products are
        // found.
        JSONObject found = post("/mini/shop/searchProduct", null, json("mini_appid", app, "mini_openid", openid, "product_name", no, "page_num", 0, "page_size", 10)).getJSONObject("data");
        assertEquals("[shop Cap, shop Shirt]", sorted(strings(found.getJSONArray("message"), "product_name")));
        post("/activity/addActivity", cookie, json("user_id", admin, "corp_code", corp, "activity_theme", "shop Fitting " + run, "activity_type", "appointment",
                "start_time", "2020-01-01 00:00:00", "end_time", "2099-12-31 00:00:00", "products", JSON.parseArray("[{\"product_id\":\"" + p[0] + "\"}]")));
        JSONObject shirt = post("/mini/shop/queryProduct", null, json("mini_appid", app, "mini_openid", openid, "id", p[0])).getJSONObject("data").getJSONObject("message");
        assertEquals(one("def_activity", "activity_theme", "shop Fitting " + run).get("_id").toString(), shirt.getString("activity_id"));
        assertNull(post("/mini/shop/queryProduct", null, json("mini_appid", app, "mini_openid", openid, "id", p[1])).getJSONObject("data").getJSONObject("message").get("activity_id"));
        // The stocks come in import order: 5 for size M and 3 for size L.
        assertEquals("[5, 3]", strings(shirt.getJSONArray("skuList"), "last_stock").toString());
        assertEquals("红", shirt.getJSONArray("skuList").getJSONObject(1).getJSONArray("spec_array").getJSONObject(0).getString("spec_item_name"));
        // The member has not favourited the shirt, and the expected collection_status is 2.
        assertEquals(2, shirt.getIntValue("collection_status"));
        // The group product is created first and its members are added by a second addProduct call
        // on its id, each member given as a product plus one SKU.
        String set = post("/product/addProduct", cookie, json("product_no", no + "-SET", "product_name", "shop Set", "is_group", "Y")).getJSONObject("data").getString("product_id");
        JSONArray group = JSON.parseArray("[{\"product_id\":\"" + p[0] + "\",\"sku_id\":\"" + sku(no + "-S-RM") + "\"},{\"product_id\":\"" + p[1] + "\",\"sku_id\":\"" + sku(no + "-C-BF") + "\"}]");
        post("/product/addProduct", cookie, json("product_id", set, "group_info", group));
        JSONArray members = post("/mini/shop/queryProductGroupInfo", null, json("mini_appid", app, "mini_openid", openid, "id", set)).getJSONObject("data").getJSONObject("message").getJSONArray("group_info");
        assertEquals("[shop Shirt, shop Cap]", strings(members, "product_name").toString());
        // The members keep the order of group_info, and the price of each is its SKU's price
        // (100.0 and 25.5), not the cap's original 30.
        assertEquals("[100.0, 25.5]", strings(members, "price").toString());

        // Without parent_id only root categories are listed; with parent_id tops, its child shirts
        // is listed.
        assertEquals("[shop Tops " + run + "]", strings(post("/mini/shop/categoryList", null, json("mini_appid", app, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list"), "name").toString());
        assertEquals("[shop Shirts " + run + "]", strings(post("/mini/shop/categoryList", null, json("mini_appid", app, "parent_id", tops, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list"), "name").toString());
        JSONArray inShirts = post("/mini/shop/categoryProduct", null, json("category_id", shirts, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals("[shop Cap, shop Shirt]", sorted(strings(inShirts, "product_name")));

        // The want-book record copies the product name, corp and member name from the stored
        // documents, although only ids and app are sent.
        assertEquals("保存成功", post("/mini/shop/wantBook", null, json("vip_id", vip, "mini_appid", app, "product_id", p[1], "sku_id", sku(no + "-C-BF"))).getString("msg"));
        DBObject book = one("def_want_book", "vip_id", vip);
        assertEquals("shop Cap", book.get("product_name"));
        assertEquals(corp, book.get("corp_code"));
        assertEquals("Vip " + run, book.get("vip_name"));
    }

    @Test
    public void cartJoinsListsChangesAndTotals() throws Exception {
        String[] p = shirtAndCap();
        String m = sku(no + "-S-RM"), l = sku(no + "-S-RL"), cap = sku(no + "-C-BF");
        // Each join returns the id of the cart line it wrote or added to.
        String shirtLine = cart("join", json("vip_id", vip, "product_id", p[0], "sku_id", m, "qty", 2)).getJSONObject("data").getString("id");
        String capLine = cart("join", json("vip_id", vip, "product_id", p[1], "sku_id", cap, "qty", 1)).getJSONObject("data").getString("id");
        // Joining the same SKU again adds to the existing line: its id is unchanged and its qty
        // becomes 2 + 1 = 3.
        assertEquals(shirtLine, cart("join", json("vip_id", vip, "product_id", p[0], "sku_id", m, "qty", 1)).getJSONObject("data").getString("id"));
        assertEquals(3, one("def_shopping_cart", "_id", new ObjectId(shirtLine)).get("qty"));
        // join_price records the SKU price at the time of joining.
        assertEquals(100.0, one("def_shopping_cart", "_id", new ObjectId(shirtLine)).get("join_price"));

        assertEquals("修改成功", cart("mod", json("id", capLine, "vip_id", vip, "sku_id", cap, "qty", 4)).getJSONObject("data").getString("message"));
        // mod can switch a line to another SKU; the shirt line moves from size M to size L with
        // qty 2.
        assertEquals("修改成功", cart("mod", json("id", shirtLine, "vip_id", vip, "sku_id", l, "qty", 2)).getJSONObject("data").getString("message"));
        assertEquals(l, one("def_shopping_cart", "_id", new ObjectId(shirtLine)).get("sku_id"));
        JSONArray lines = cart("queryList", json("vip_id", vip, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("message");
        assertEquals("[2, 4]", sorted(strings(lines, "qty")));
        JSONObject shirtShown = lines.getJSONObject(strings(lines, "sku_id").indexOf(l)).getJSONObject("product");
        assertEquals("shop Shirt", shirtShown.getJSONObject("productInfo").getString("product_name"));
        // The stock shown with the line is that of the L SKU (3), confirming the switch.
        assertEquals("3", shirtShown.getJSONArray("sku_info").getJSONObject(0).getString("last_stock"));
        // getCount counts cart lines, not pieces: two lines holding 6 pieces give 2.
        assertEquals(2, cart("getCount", json("vip_id", vip)).getJSONObject("data").getIntValue("count"));

        JSONArray items = JSON.parseArray("[{\"product_id\":\"" + p[0] + "\",\"sku_id\":\"" + l + "\",\"num\":2},{\"product_id\":\"" + p[1] + "\",\"sku_id\":\"" + cap + "\",\"num\":4}]");
        JSONObject total = cart("calculate", json("orderItem", items)).getJSONObject("data");
        // The total is 2 × 100.0 + 4 × 25.5 = 200 + 102 = 302.0, and the piece count is 2 + 4 = 6.
        assertEquals(302.0, total.getDoubleValue("total_amount"), 0);
        assertEquals(6, total.getIntValue("total_num"));

        // The cap line is switched to SKU L, which the shirt line already holds. The two merge
        // into the shirt line, whose qty becomes 2 + 1 = 3, and the count falls to one line.
        cart("mod", json("id", capLine, "vip_id", vip, "sku_id", l, "qty", 1));
        assertEquals(3, one("def_shopping_cart", "_id", new ObjectId(shirtLine)).get("qty"));
        assertEquals(1, cart("getCount", json("vip_id", vip)).getJSONObject("data").getIntValue("count"));
        // Deleting by skuIds with the member's id removes the line holding L, leaving the cart
        // empty.
        assertEquals("删除成功", cart("del", json("vip_id", vip, "skuIds", JSON.parseArray("[\"" + l + "\"]"))).getJSONObject("data").getString("message"));
        assertEquals(0, cart("getCount", json("vip_id", vip)).getJSONObject("data").getIntValue("count"));
    }

    @Test
    public void backOfficeAdministersProducts() throws Exception {
        String[] p = shirtAndCap();
        String hat = post("/product/addProduct", cookie, json("product_no", no + "-H", "product_name", "shop Hat", "product_price", 12.5, "on_sale", 1, "product_type", "1",
                "product_image_url", JSON.parseArray("[{\"image_url\":\"/shop/hat.png\"}]"))).getJSONObject("data").getString("product_id");
        // The stored price is 12.5, and product_type is stored as sent.
        assertEquals("[12.5, 1]", "[" + one("def_product", "product_id", hat).get("product_price") + ", " + one("def_product", "product_id", hat).get("product_type") + "]");
        assertEquals("[shop Hat]", strings(search("shop Hat"), "product_name").toString());
        JSONObject page = post("/product/productListByPage", cookie, json("corp_code", corp, "page_num", 0, "page_size", 10, "need_sku", true)).getJSONObject("data");
        JSONArray byPage = page.getJSONArray("list");
        assertEquals(shirtsName, byPage.getJSONObject(strings(byPage, "product_id").indexOf(p[0])).getString("category_name"));
        List<String> skuCounts = new ArrayList<>();
        byPage.forEach(product -> skuCounts.add("" + ((JSONObject) product).getJSONArray("skuList").size()));
        // The SKU counts are 0 for the hat, 1 for the cap and 2 for the shirt; they are sorted
        // because the page order is not fixed.
        assertEquals("[0, 1, 2]", sorted(skuCounts));
        JSONObject list = post("/product/productList", cookie, json("page_num", 0, "page_size", 2, "filter", new JSONArray())).getJSONObject("data");
        // Three products with page_size 2 give 2 pages, and the first page holds 2 products.
        assertEquals("[3, 2, 2]", "[" + list.getString("count") + ", " + list.getString("pages") + ", " + list.getJSONArray("list").size() + "]");
        JSONArray all = post("/product/productList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        // sku_id is filled in only for a product with a single SKU; the shirt, which has two, gets
        // none.
        assertEquals(sku(no + "-C-BF"), all.getJSONObject(strings(all, "product_id").indexOf(p[1])).getString("sku_id"));
        assertNull(all.getJSONObject(strings(all, "product_id").indexOf(p[0])).getString("sku_id"));
        JSONArray skus = post("/product/skuList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        // The SKU list shows each imported stock: 3, 5 and 7.
        assertEquals("[3, 5, 7]", sorted(strings(skus, "stock")));
        JSONArray selected = post("/product/selectProductList", cookie, json("productIds", JSON.parseArray("[\"" + p[0] + "\",\"" + hat + "\"]"), "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals(shirtsName, selected.getJSONObject(strings(selected, "product_id").indexOf(p[0])).getString("category_name"));
        // The hat was created without a category, so its category_name is null.
        assertNull(selected.getJSONObject(strings(selected, "product_id").indexOf(hat)).getString("category_name"));

        // type 1 adds tops to the shirt's category list, keeping shirts first, and also sets
        // product_type to "1".
        assertEquals("添加成功", post("/product/editCategory", cookie, json("type", 1, "productIds", JSON.parseArray("[\"" + p[0] + "\"]"), "ids", JSON.parseArray("[\"" + tops + "\"]"))).getString("msg"));
        assertEquals("[\"" + shirts + "\",\"" + tops + "\"]", one("def_product", "product_id", p[0]).get("category_id").toString().replace(" ", ""));
        assertEquals("1", one("def_product", "product_id", p[0]).get("product_type"));
        // type 2 replaces the cap's categories with tops. The next two calls then add shirts and
        // remove tops, which leaves only shirts.
        assertEquals("替换成功", post("/product/editCategory", cookie, json("type", 2, "productIds", JSON.parseArray("[\"" + p[1] + "\"]"), "ids", JSON.parseArray("[\"" + tops + "\"]"))).getString("msg"));
        post("/product/categoryAddProduct", cookie, json("category_id", shirts, "ids", JSON.parseArray("[\"" + p[1] + "\"]")));
        post("/product/removeCategoryProduct", cookie, json("category_id", tops, "ids", JSON.parseArray("[\"" + p[1] + "\"]")));
        assertEquals("[\"" + shirts + "\"]", one("def_product", "product_id", p[1]).get("category_id").toString().replace(" ", ""));

        // The shirt's spec_list is cleared so that editSpecList, called with an empty body, has to
        // rebuild it.
        post("/product/addProduct", cookie, json("product_id", p[0], "spec_list", new JSONArray()));
        assertEquals("修改成功", post("/product/editSpecList", cookie, json()).getString("msg"));
        JSONArray specList = JSON.parseArray(one("def_product", "product_id", p[0]).get("spec_list").toString());
        assertEquals(2, specList.size());
        // The rebuilt list has two specs, with one colour value and two size values (M and L), for
        // 3 values in total.
        assertEquals(3, specList.getJSONObject(0).getJSONArray("value_list").size() + specList.getJSONObject(1).getJSONArray("value_list").size());

        post("/mini/shop/wantBook", null, json("vip_id", vip, "mini_appid", app, "product_id", p[0], "sku_id", sku(no + "-S-RL")));
        post("/mini/shop/wantBook", null, json("vip_id", vip, "mini_appid", app, "product_id", p[1], "sku_id", sku(no + "-C-BF")));
        JSONArray books = post("/product/listWantBook", cookie, json("page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals(2, books.size());
        List<String> specs = new ArrayList<>();
        books.forEach(book -> specs.addAll(strings(((JSONObject) book).getJSONArray("spec_array"), "spec_item_name")));
        // The shirt L booking gives the colour value and "L", and the cap booking gives its colour
        // value and an empty size, so the sorted list starts with "".
        assertEquals("[, L, 红, 蓝]", sorted(specs));
        assertEquals("颜色", books.getJSONObject(0).getJSONArray("spec_array").getJSONObject(0).getString("spec_name"));
        assertEquals("Vip " + run, books.getJSONObject(1).getJSONObject("vip").getString("vip_name"));
    }

    @Test
    public void backOfficeImportsAndExportsProducts() throws Exception {
        String[] p = shirtAndCap();
        // Each of the three imported SKUs also has a stock record in the corp.
        assertEquals(3, count("def_sku", json("product_id", new BasicDBObject("$in", Arrays.asList(p)))));
        assertEquals(3, count("def_product_stock", json("corp_code", corp)));
        JSONObject failed = upload("/product/inputProduct", sheet(row("shop Bag", "9", "9", "", no + "-B", "已上架", no + "-B-1", "K", "黑", "", "", "1"),
                row("shop Sock", "5", "5", shirtsName, no + "-K", "已上架", no + "-K-M", "K", "黑", "M", "M", "2"),
                row("shop Belt", "8", "8", shirtsName, no + "-L", "已上架", no + "-L-1", "K", "黑", "", "", "4"))).getJSONObject("data");
        // The bag row has an empty category and is the one that fails, so 2 of the 3 rows succeed.
        assertEquals("[3, 2]", "[" + failed.getIntValue("total") + ", " + failed.getIntValue("success_count") + "]");
        assertTrue(text(failed.getString("url")).contains(no + "-B"));
        // The error sheet names the failed product number, and no product is created for it.
        assertNull(one("def_product", "product_no", no + "-B"));

        // The second import template takes a different, longer row layout than row(); this one row
        // yields two SKUs, coded no + "-TW1" and no + "-TW2".
        String[] t = {"shop Tee", "shop Tee", "40", "35", "", "shop Tees " + run, no + "-T", "已上架", "7", "是", "按规格设置", "W", "白 " + run, "", "S", "M", "", "", "6", "2026", "夏", "1", "shop"};
        assertEquals("导入成功", upload("/product/inputProduct1", sheet(t)).getString("msg"));
        String tee = productId(no + "-T");
        // The first image is stored under a path that contains the product number.
        assertTrue(one("def_product", "product_id", tee).get("first_image_url").toString().startsWith("http://127.0.0.1:18090/oss/goods_imgs/" + no + "-T/"));
        assertEquals("[shop Tee]", strings(search("shop Tee"), "product_name").toString());
        assertEquals(2, count("def_sku", json("product_id", tee, "code", new BasicDBObject("$in", Arrays.asList(no + "-TW1", no + "-TW2")))));
        // The import creates the category named in the row and stores its id as the first entry of
        // category_id.
        Object tees = ((List<?>) one("def_product", "product_id", tee).get("category_id")).get(0);
        assertEquals("shop Tees " + run, one("def_product_category", "category_id", tees).get("name"));
        assertEquals("[shop Tee]", strings(post("/mini/shop/categoryProduct", null, json("category_id", tees, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list"), "product_name").toString());

        JSONArray filter = JSON.parseArray("[{\"screen_key\":\"product_no\",\"screen_value\":\"" + no + "\"}]");
        post("/mini/shop/wantBook", null, json("vip_id", vip, "mini_appid", app, "product_id", p[1], "sku_id", sku(no + "-C-BF")));
        // The filter matches every product number starting with no, which also covers the sock and
        // belt imported above.
        assertEquals("导出成功", post("/product/outputProduct", cookie, json("filter", filter)).getJSONObject("data").getString("message"));
        String csv = text(exported(1));
        assertTrue(csv, csv.contains(no + "-S-RM") && csv.contains(no + "-S-RL") && csv.contains(no + "-C-BF") && csv.contains(no + "-TW2"));
        insert("def_sku", json("product_id", p[1], "code", no + "-C-U", "spec_array", new JSONArray(), "is_active", "Y"));
        post("/product/outputProduct1", cookie, json("filter", filter));
        jxl.Sheet xls = Workbook.getWorkbook(new ByteArrayInputStream(new RestTemplate().getForObject(exported(2), byte[].class))).getSheet(0);
        // The spreadsheet export has 9 rows: a header plus 8 SKUs (shirt 2, cap 1 plus the one
        // inserted above, sock 1, belt 1 and tee 2).
        assertEquals(9, xls.getRows());
        post("/product/outputWantBook", cookie, json("filter", JSON.parseArray("[{\"screen_key\":\"vip_id\",\"screen_value\":\"" + vip + "\"}]")));
        String books = text(exported(3));
        assertTrue(books, books.contains("shop Cap") && books.contains(no + "-C") && books.contains("Vip " + run));

        // Another corp already has a product with the same number and a category with the same
        // name; the import must create its own of each in this corp.
        insert("def_product", json("product_id", "shop_other_" + run, "product_no", no + "-U", "corp_code", "shop_other_" + run));
        insert("def_product_category", json("category_id", "shop_other_" + run, "name", "shop Us " + run, "corp_code", "shop_other_" + run));
        t[5] = "shop Us " + run;
        t[6] = no + "-U";
        upload("/product/inputProduct1", sheet(t));
        // The import is run twice, yet the product keeps 2 SKUs instead of 4, so a repeated import
        // does not add SKUs again.
        upload("/product/inputProduct1", sheet(t));
        DBObject u = one("def_product", "product_no", no + "-U", "corp_code", corp);
        assertEquals(2, count("def_sku", json("product_id", u.get("product_id"))));
        assertEquals(corp, one("def_product_category", "category_id", ((List<?>) u.get("category_id")).get(0)).get("corp_code"));
    }

    @Test
    public void rulesAndMistakes() throws Exception {
        String[] p = shirtAndCap();
        // Each call below checks one refusal message for missing or repeated input, and a cart
        // delete with an unknown id reports failure inside data.
        assertEquals("请选择您要添加的商品", post("/mini/product/collectProduct", null, json("mini_openid", openid)).getString("msg"));
        post("/mini/product/collectProduct", null, json("product_id", p[0], "mini_openid", openid));
        assertEquals("您已经收藏过该商品啦", post("/mini/product/collectProduct", null, json("product_id", p[0], "mini_openid", openid)).getString("msg"));
        // The cap was never favourited, so cancelling it is refused.
        assertEquals("您已经取消收藏该商品啦", post("/mini/product/cancelCollect", null, json("product_id", p[1], "mini_openid", openid)).getString("msg"));
        // Without mini_appid and paging, the search is refused as bad parameters.
        assertEquals("参数有误", post("/mini/shop/searchProduct", null, json("product_name", no)).getString("msg"));
        assertEquals("商品不能为空", cart("join", json("vip_id", vip, "product_id", p[0], "qty", 1)).getString("msg"));
        assertEquals("未找到该购物车记录", cart("mod", json("id", new ObjectId().toHexString(), "vip_id", vip, "qty", 1)).getString("msg"));
        assertEquals("传参有误", cart("del", json("vip_id", vip)).getString("msg"));
        assertEquals("删除失败", cart("del", json("ids", JSON.parseArray("[\"" + new ObjectId() + "\"]"))).getJSONObject("data").getString("message"));
        assertEquals("会员ID不能为空", cart("del", json("skuIds", JSON.parseArray("[\"x\"]"))).getString("msg"));
        String other = session("shop_other_" + run, "shop_other_" + run, "R4000");
        assertEquals("商品不存在", post("/product/addProduct", other, json("product_id", p[0], "product_name", "Taken")).getString("msg"));
        assertEquals("shop Shirt", one("def_product", "product_id", p[0]).get("product_name"));
        String bare = post("/product/addProduct", cookie, json("product_no", no + "-N", "product_name", "shop Bare")).getJSONObject("data").getString("product_id");
        String bare2 = post("/product/addProduct", cookie, json("product_no", no + "-N2", "product_name", "shop Bare 2")).getJSONObject("data").getString("product_id");
        // The count of 4 is the shirt, cap and the two products just created.
        assertEquals("4", post("/product/productList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getString("count"));
        assertEquals("添加成功", post("/product/editCategory", cookie, json("type", 1, "productIds", JSON.parseArray("[\"" + bare + "\"]"), "ids", JSON.parseArray("[\"" + tops + "\"]"))).getString("msg"));
        assertEquals("添加成功", post("/product/categoryAddProduct", cookie, json("category_id", shirts, "ids", JSON.parseArray("[\"" + bare2 + "\"]"))).getString("msg"));
        // Both endpoints add a category to a product that had none, giving one-element lists.
        assertEquals("[\"" + tops + "\"][\"" + shirts + "\"]", (one("def_product", "product_id", bare).get("category_id") + "" + one("def_product", "product_id", bare2).get("category_id")).replace(" ", ""));
        // A sheet holding only a header is rejected with a message inside data.
        JSONObject empty = upload("/product/inputProduct", headerOnly());
        assertEquals("导入失败：请从模板第2行开始插入正确数据", empty.getJSONObject("data").getString("message"));
        // A product number that failed earlier in another test is used here with an image, and a
        // fresh open id ("b" + openid) sees it as its only favourite.
        String imaged = post("/product/addProduct", cookie, json("product_no", no + "-B", "product_name", "shop Bare", "product_image_url",
                JSON.parseArray("[{\"image_url\":\"/shop/b.png\"}]"))).getJSONObject("data").getString("product_id");
        post("/mini/product/collectProduct", null, json("product_id", imaged, "mini_openid", "b" + openid));
        JSONObject favorites = post("/mini/product/favorites", null, json("mini_openid", "b" + openid, "page_num", 0, "page_size", 10)).getJSONObject("data");
        assertEquals("[shop Bare]", strings(favorites.getJSONArray("message"), "product_name").toString());
    }

    /** The products that the shop search finds for the words. */
    JSONArray search(String words) {
        // Reads the first page of up to 10 results for the words.
        return post("/mini/shop/searchProduct", null, json("mini_appid", app, "mini_openid", openid, "product_name", words, "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("message");
    }

    JSONObject cart(String path, JSONObject data) {
        return post("/mini/shoppingCart/" + path, null, data);
    }

    String sku(String code) {
        // Returns the SKU's MongoDB _id as hex, which is what the endpoints take as sku_id.
        return one("def_sku", "code", code).get("_id").toString();
    }

    /** The url of the n-th export of the admin once its log_output record has status "1". */
    String exported(int n) throws InterruptedException {
        // Makes up to 100 tries 200 ms apart, so about 20 seconds in all before giving up.
        for (int i = 0; i < 100; i++) {
            // Logs are sorted by _id, so n = 1 is the first export this admin asked for in the
            // test.
            List<DBObject> logs = mongoTemplate.getCollection("log_output").find(new BasicDBObject("user_id", admin)).sort(new BasicDBObject("_id", 1)).toArray();
            if (logs.size() >= n && "1".equals(logs.get(n - 1).get("status"))) {
                return (String) logs.get(n - 1).get("url");
            }
            // Once the n-th export exists, a status of "-1" fails at once instead of waiting for
            // the time to run out.
            assertTrue(logs.size() < n || !"-1".equals(logs.get(n - 1).get("status")));
            Thread.sleep(200);
        }
        throw new AssertionError("export " + n + " not done");
    }

    static byte[] headerOnly() throws Exception {
        // A single header column and no data rows.
        return xls(new String[] {"c0"});
    }

    String category(String name, String parent) {
        ObjectId id = new ObjectId();
        // Both categories are stored with level 1 whatever their parent, and the parent is given
        // by parent_id alone.
        insert("def_product_category", json("_id", id, "category_id", id.toHexString(), "name", name, "parent_id", parent,
                "level", 1, "display", "Y", "is_active", "Y", "corp_code", corp, "created_date", "2026-01-01 00:00:00"));
        return id.toHexString();
    }

    String productId(String productNo) {
        // Returns null when nothing matches, and the product must exist for the cast to be
        // reached.
        return (String) one("def_product", "product_no", productNo).get("product_id");
    }

    /** A row of the first import template (20 columns). */
    static String[] row(String name, String originalPrice, String price, String category, String productNo, String onSale, String skuCode,
                        String colorCode, String color, String sizeCode, String size, String stock) {
        // The product name fills the first two columns, and the final four values are the same on
        // every row.
        return new String[]{name, name, originalPrice, price, "", category, productNo, onSale, "是", "", skuCode, colorCode, color, sizeCode, size, stock,
                "2026", "夏", "1", "shop"};
    }

    JSONObject upload(String path, byte[] xls) {
        return postFile(path, cookie, "products.xls", xls);
    }

    static byte[] sheet(String[]... rows) throws Exception {
        // The header has as many columns as the first row, so every row is expected to be that
        // long; a call with no rows fails on rows[0].
        String[] head = new String[rows[0].length];
        for (int c = 0; c < head.length; c++) {
            head[c] = "c" + c;
        }
        return xls(head, rows);
    }
}
