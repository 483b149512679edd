/*
 * Tests materials on the mini program (collecting, praising, listing, details) and in the back
 * office (lists and groups, visibility switches, pushing news to a wechat account then mass
 * sending, publishing moments). seed() runs before each test. It builds a corp, an admin, a guide
 * who is the only user marked online, a team, a material group and three materials (text, article
 * and news), all named with a fresh run suffix, plus the admin's cookie. Moments are published in
 * the background, so moments() polls the list until the expected number of entries appears.
 */
package kr.soltadex.mini.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import javax.imageio.ImageIO;

import kr.soltadex.mini.ApiTest;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

/**
 * Materials of the mini program and the back office's material management. Materials,
 * their groups and the online personal wechats are written by no handler of this program: each
 * test seeds its own corp, users, team and materials.
 */
public class MaterialJobsTest extends ApiTest {
    /**
     * Prefix of the signed file URLs in the answers. The assertions match it with startsWith,
     * because an auth_key query follows the path.
     */
    static final String OSS = "http://127.0.0.1:18090/oss/";
    /**
     * Reset by seed() before each test. miniProgramCollectsAndShowsMaterials later reassigns corp,
     * which changes where material() puts new rows.
     */
    String run, corp, app, account, admin, guide, team, group, text, article, news, cookie;

    @Before
    public void seed() {
        run = new ObjectId().toHexString();
        corp = "material_corp_" + run;
        app = "material_app_" + run;
        account = "material_wx_" + run;
        admin = "material_admin_" + run;
        guide = "material_guide_" + run;
        // app_id is the account that pushArticles writes into each media entry by default.
        insert("def_corp", json("corp_code", corp, "corp_name", "Corp " + run, "mini_appid", app, "app_id", account, "is_active", "Y"));
        insert("def_user", json("user_id", admin, "user_name", "Admin " + run, "corp_code", corp, "role_type", "R4000", "head_img", "/head/" + run + ".png"));
        // The guide's head_img is already a full URL, while the admin's is a relative path that
        // the answers sign.
        insert("def_user", json("user_id", guide, "user_name", "Guide " + run, "corp_code", corp, "role_type", "R2000", "head_img", "http://127.0.0.1:18090/oss/g.png"));
        // Only the guide is marked online, which is why the admin's moment fails with "not
        // online".
        insert("stub_wx_online_user", json("user_id", guide));
        ObjectId teamId = new ObjectId();
        team = teamId.toHexString();
        insert("def_team", json("_id", teamId, "name", "Team " + run, "corp_code", corp, "is_corp", "Y", "is_active", "Y"));
        ObjectId groupId = new ObjectId();
        group = groupId.toHexString();
        // material() can only read the group's hex id after this point, hence it is stored in a
        // field.
        insert("def_material_group", json("_id", groupId, "name", "Looks " + run, "corp_code", corp, "user_id", admin, "created_date", "2026-12-01 00:00:00"));
        // A type "1" material in the seeded group, shown on the mini program.
        text = material(admin, "1", "Spring look", "2026-12-01 10:00:00", json("material_content", "hello spring", "can_mini_show", "Y",
                "material_group_id", JSON.parseArray("[{\"material_group_id\":\"" + group + "\"}]")));
        // A type "5" material by the guide; the relative img path in its HTML is expected to come
        // back signed.
        article = material(guide, "5", "Summer article", "2026-12-02 10:00:00", json("material_content", "<p><img src=\"/mat/" + run + ".png\"></p>", "can_mini_show", "Y"));
        // A type "6" material with two articles: one with a relative cover and image, one with a
        // cover already on a wechat host. It sets no can_mini_show.
        news = material(admin, "6", "News", "2026-12-03 10:00:00", json("articles", JSON.parseArray("[{\"title\":\"T1\",\"cover_pic\":\"/mat/cover.png\",\"content\":\"<p><img src=\\\"mat/in.png\\\"></p>\"},"
                + "{\"title\":\"T2\",\"cover_pic\":\"http://mmbiz.qpic.cn/x/0\",\"content\":\"<p>plain</p>\"}]")));
        // A team group holding text and article; the team material list and teamGroups read it.
        insert("def_team_material_group", json("name", "Team looks " + run, "team_id", team, "created_date", "2026-12-01 00:00:00",
                "materials", JSON.parseArray("[{\"def_material_id\":\"" + text + "\"},{\"def_material_id\":\"" + article + "\"}]")));
        cookie = session(admin, corp, "R4000", team);
    }

    @Test
    public void miniProgramCollectsAndShowsMaterials() {
        String me = "o1_" + run, other = "o2_" + run;
        // The answer's message confirms that the item was favorited.
        assertEquals("已收藏", collect("collectMaterial", me, "favorite", text).getString("message"));
        collect("collectMaterial", me, "praise", article);
        // Both openids have praised article by now, so its count is 2.
        assertEquals(2, collect("collectMaterial", other, "praise", article).getIntValue("praise_count"));

        JSONObject favorite = page("/mini/favorites", json("mini_openid", me, "type", "favorite")).getJSONObject(0);
        assertEquals("Spring look", favorite.getJSONObject("material_info").getString("material_name"));
        assertEquals("Admin " + run, favorite.getString("user_name"));
        assertEquals("Corp " + run, favorite.getString("corp_name"));
        // The relative head_img "/head/<run>.png" loses its leading slash and has its slash
        // encoded as %2F before being signed.
        assertTrue(favorite.getString("head_img"), favorite.getString("head_img").startsWith(OSS + "head%2F" + run + ".png?auth_key="));

        JSONArray home = page("/mini/homePage", json("mini_appid", app, "mini_openid", me));
        // Newest first: article was created after text. news is absent because it sets no
        // can_mini_show.
        assertEquals(asList("Summer article", "Spring look"), strings(home, "material_name"));
        assertEquals(asList("2", "0"), strings(home, "praise_count"));
        // is_favorite and is_praise are given for the asking openid: me favorited text and praised
        // article.
        assertEquals(asList("false", "true"), strings(home, "is_favorite"));
        assertEquals(asList("true", "false"), strings(home, "is_praise"));
        assertTrue(home.getJSONObject(0).getString("material_content").contains("src=\"" + OSS + "mat%2F" + run + ".png?auth_key="));
        // search_value matches on the material name.
        assertEquals(1, page("/mini/homePage", json("mini_appid", app, "mini_openid", me, "search_value", "Summer")).size());

        // other praised article earlier, so is_praise is true; team_id and the guide's name come
        // from the seeded team and user.
        JSONObject detail = post("/mini/materialDetail", null, json("id", article, "mini_openid", other)).getJSONObject("data").getJSONObject("message");
        assertEquals(team, detail.getString("team_id"));
        assertEquals("Guide " + run, detail.getString("user_name"));
        assertEquals(true, detail.getBoolean("is_praise"));

        assertEquals(1, collect("cancelCollectMaterial", me, "praise", article).getIntValue("praise_count"));
        assertEquals(0, page("/mini/favorites", json("mini_openid", me, "type", "praise")).size());
        // An unknown id gives a null message rather than a failure.
        assertNull(post("/mini/materialDetail", null, json("id", "none", "mini_openid", me)).getJSONObject("data").get("message"));

        material(admin, "1", "Winter " + run, "2026-12-05 10:00:00", json("material_content", "winter", "can_mini_show", "Y"));
        // From here on material() writes rows for a second corp, which has no mini_appid.
        corp = "material_other_" + run;
        insert("def_corp", json("corp_code", corp, "corp_name", "Other " + run));
        material(admin, "1", "Autumn " + run, "2026-12-06 10:00:00", json("material_content", "autumn", "can_mini_show", "Y"));
        // A third def_corp row, bound to a new appid.
        insert("def_corp", json("corp_code", "", "mini_appid", "material_unbound_" + run));
        JSONArray unbound = page("/mini/homePage", json("mini_appid", "material_unbound_" + run, "search_value", run));
        // Searching with that appid by run is expected to return the Autumn row of the other corp
        // and then the Winter row of this corp, newest first.
        assertEquals(asList("Other " + run, "Corp " + run), strings(unbound, "corp_name"));
    }

    @Test
    public void backOfficeListsMaterialsAndGroups() {
        // filter is a list of screen_key/screen_value pairs; the group and type "1" together
        // select only text.
        JSONArray filter = JSON.parseArray("[{\"screen_key\":\"material_group_id\",\"screen_value\":\"" + group + "\"},{\"screen_key\":\"material_type\",\"screen_value\":\"1\"}]");
        assertEquals(asList(text), strings(page("/material/materialList", json("corp_code", corp, "filter", filter)), "material_id"));
        assertEquals(asList(article), strings(page("/material/materialList", json("user_id", guide)), "material_id"));

        // Both team materials are expected; the order is not fixed, so sets are compared.
        JSONArray teamMaterials = post("/material/teamMaterialList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        assertEquals(new HashSet<>(asList(text, article)), new HashSet<>(strings(teamMaterials, "material_id")));
        assertEquals("Team " + run, teamMaterials.getJSONObject(0).getJSONArray("groups").getJSONObject(0).getString("team_name"));

        assertEquals(asList(group), strings(post("/material/corpGroups", cookie, json()).getJSONObject("data").getJSONArray("list"), "id"));
        JSONArray groups = post("/material/corpGroupList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        // Only text belongs to the seeded group, so material_count is "1".
        assertEquals(asList("1"), strings(groups, "material_count"));
        assertEquals(asList("Team looks " + run), strings(post("/material/teamGroups", cookie, json()).getJSONObject("data").getJSONArray("list"), "name"));
        String otherTeam = new ObjectId().toHexString();
        // A group of another team, used to check that team_id selects whose groups are listed.
        insert("def_team_material_group", json("name", "Other looks " + run, "team_id", otherTeam, "created_date", "2026-12-01 00:00:00"));
        assertEquals(0, post("/material/teamGroups", cookie, json("team_id", otherTeam)).getJSONObject("data").getJSONArray("list").size());
        assertEquals(1, post("/material/teamGroups", cookie, json("team_id", team)).getJSONObject("data").getJSONArray("list").size());
    }

    @Test
    public void materialsAreHiddenAndShownInTheMiniProgram() {
        // material_id takes several ids separated by commas; the message reports how many were
        // changed.
        JSONObject hide = json("material_id", text + "," + article, "can_mini_show", "N");
        assertEquals("成功设置2条", post("/material/setAppShow", cookie, hide).getJSONObject("data").getString("message"));
        assertEquals(0, page("/mini/homePage", json("mini_appid", app)).size());
        // Without ids, the filter chooses the materials: type "5" selects only article.
        JSONObject show = json("filter", JSON.parseArray("[{\"screen_key\":\"material_type\",\"screen_value\":\"5\"}]"), "can_mini_show", "Y");
        assertEquals("成功设置1条", post("/material/setAppShow", cookie, show).getJSONObject("data").getString("message"));
        assertEquals(asList("Summer article"), strings(page("/mini/homePage", json("mini_appid", app)), "material_name"));
        assertEquals("Y", one("def_material", "material_id", article).get("can_mini_show"));
        // With an empty filter, can_app_show "N" is expected to change one material: news gets "N"
        // and text's field stays unset.
        assertEquals("成功设置1条", post("/material/setAppShow", cookie, json("filter", new JSONArray(), "can_app_show", "N")).getJSONObject("data").getString("message"));
        assertEquals("[N, null]", "[" + one("def_material", "material_id", news).get("can_app_show") + ", " + one("def_material", "material_id", text).get("can_app_show") + "]");
    }

    @Test
    public void articlesArePushedToTheCorpAccountThenMassSent() {
        // Mass sending is refused until the material has been pushed.
        assertEquals("请先上传素材", post("/material/massSendArticles", cookie, json("material_id", news)).getString("msg"));
        assertEquals("发布成功", post("/material/pushArticles", cookie, json("material_id", news)).getJSONObject("data").getString("message"));
        // Each push records, on the material, the account's app_id and the media_id of the created
        // wechat material.
        DBObject media = (DBObject) ((BasicDBList) one("def_material", "material_id", news).get("media")).get(0);
        assertEquals(account, media.get("app_id"));
        String mediaId = media.get("media_id").toString();
        DBObject pushed = one("stub_wechat_material", "media_id", mediaId);
        assertEquals(asList("T1", "T2"), titles((List<?>) pushed.get("articles")));
        String thumb = ((DBObject) ((List<?>) pushed.get("articles")).get(0)).get("thumb_media_id").toString();
        // The relative cover is uploaded as a thumb from its signed OSS URL.
        assertTrue(one("stub_wechat_material", "media_id", thumb).get("url").toString().startsWith(OSS + "mat%2Fcover.png?auth_key="));

        String second = "material_wx2_" + run;
        // Listing the account again next to a new one keeps its entry first and adds only the
        // second account.
        assertEquals("发布成功", post("/material/pushArticles", cookie, json("material_id", news, "app_ids", asList(second, account))).getJSONObject("data").getString("message"));
        List<?> medias = (List<?>) one("def_material", "material_id", news).get("media");
        assertEquals(asList(account, second), asList(((DBObject) medias.get(0)).get("app_id"), ((DBObject) medias.get(1)).get("app_id")));

        // Changed text and an OSS image in the second article, written straight to the database,
        // so the next push updates the existing media.
        mongoTemplate.getCollection("def_material").update(new BasicDBObject("material_id", news), new BasicDBObject("$set", new BasicDBObject("articles.0.title", "T1 again")
                .append("articles.1.content", "<p><img src=\"" + OSS + "mat/in.png?v=1\"></p>")));
        assertEquals("发布成功", post("/material/pushArticles", cookie, json("material_id", news)).getJSONObject("data").getString("message"));
        List<?> modded = (List<?>) one("stub_wechat_material", "media_id", mediaId).get("articles");
        assertEquals(asList("T1 again", "T2"), titles(modded));
        // The OSS image in the content is replaced by a wechat image URL before the update is
        // sent.
        assertTrue(((DBObject) modded.get(1)).get("content").toString().startsWith("<p><img src=\"http://mmbiz.qpic.cn/"));

        assertEquals("群发成功", post("/material/massSendArticles", cookie, json("material_id", news)).getJSONObject("data").getString("message"));
        // The send is logged with the media_id, and its msg_id leads to the matching
        // stub_wechat_mass row.
        DBObject mass = one("log_wx_mass", "material_id", news);
        assertEquals(mediaId, mass.get("media_id"));
        assertEquals(mediaId, one("stub_wechat_mass", "msg_id", mass.get("msg_id")).get("media_id"));
        assertEquals("素材不存在", post("/material/pushArticles", cookie, json("material_id", new ObjectId().toHexString())).getString("msg"));
    }

    @Test
    public void momentsArePublishedListedAndDeleted() throws Exception {
        // Explicit users: the admin's moment fails because only the guide is online.
        JSONObject toBoth = json("material_id", text, "user_ids", asList(admin, guide), "filter", new JSONArray());
        assertEquals("操作成功", post("/material/publishMoments", cookie, toBoth).getJSONObject("data").getString("message"));
        // With no user ids, the role filter chooses the users; here only the guide has role_type
        // R2000.
        JSONObject byRole = json("material_id", article, "user_ids", new JSONArray(), "filter", JSON.parseArray("[{\"screen_key\":\"role_type\",\"screen_value\":\"R2000\"}]"));
        post("/material/publishMoments", cookie, byRole);
        List<String> outcomes = new ArrayList<>();
        String published = null, failed = null;
        for (Object m : moments(cookie, 3)) {
            JSONObject moment = (JSONObject) m;
            String name = moment.getJSONObject("material").getString("material_name");
            outcomes.add(moment.getString("user_name") + " " + name + " " + moment.getString("status") + " " + moment.getString("fail_reason"));
            // Keeps the id of the guide's Spring look moment for the delete below, and the id of
            // the failed one for the refused delete.
            published = ("Guide " + run + " Spring look").equals(moment.getString("user_name") + " " + name) ? moment.getString("id") : published;
            failed = "FAILED".equals(moment.getString("status")) ? moment.getString("id") : failed;
        }
        // Sorted, since the background publishing fixes no order.
        Collections.sort(outcomes);
        assertEquals(asList("Admin " + run + " Spring look FAILED wechat of user " + admin + " is not online",
                "Guide " + run + " Spring look SUCCESS null", "Guide " + run + " Summer article SUCCESS null"), outcomes);
        DBObject link = one("stub_wx_sns_moment", "material_id", article);
        assertEquals("Summer article", link.get("title"));
        assertEquals("link", link.get("type"));

        // The logged content holds the published moment's id under data.id; the delete must remove
        // that moment.
        String content = one("log_wechat_moments", "_id", new ObjectId(published)).get("content").toString();
        String momentId = JSON.parseObject(content).getJSONObject("data").getString("id");
        JSONArray ids = JSON.parseArray("[{\"id\":\"" + published + "\",\"user_id\":\"" + guide + "\"}]");
        // A session of another corp may not delete this corp's moment.
        assertEquals("FAILED", post("/material/wechatMomentsDel", session(admin, "material_other_" + run, "R4000"), json("ids", ids)).getString("status"));
        assertEquals("FAILED", post("/material/wechatMomentsDel", session(guide, corp, "R2000"), json("ids", JSON.parseArray("[{\"id\":\"" + failed + "\"}]"))).getString("status"));
        // The admin's own corp session succeeds, and the list then drops to two.
        assertEquals("已成功删除1条", post("/material/wechatMomentsDel", cookie, json("ids", ids)).getJSONObject("data").getString("message"));
        assertNull(one("stub_wx_sns_moment", "_id", new ObjectId(momentId)));
        assertEquals(2, moments(cookie, 2).size());

        assertEquals("素材不存在", post("/material/publishMoments", cookie, json("material_id", "none", "user_ids", new JSONArray(), "filter", new JSONArray())).getString("msg"));
        // A session with the guide's role is refused the moments list.
        assertEquals("当前登陆账号没有权限访问", post("/material/wechatMomentsList", session(guide, corp, "R2000"), json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getString("msg"));
    }

    @Test
    public void pictureMomentsUploadPicturesAndComposePosters() throws Exception {
        // A 200x300 image stored at poster.png; the composed poster must keep that size.
        BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        new RestTemplate().put(OSS + "material/" + run + "/poster.png", png.toByteArray());
        // Type "2" with two images: a plain one, and one with redirect_uri and product_id whose
        // picture is sent as a composed poster.
        String pictures = material(admin, "2", "Pictures", "2026-12-04 10:00:00", json("material_content", "new in", "image_url",
                JSON.parseArray("[{\"image_url\":\"/material/" + run + "/a.png\"},{\"image_url\":\"material/" + run + "/poster.png\",\"redirect_uri\":\"pages/goods\",\"product_id\":\"p1\"}]")));
        post("/material/publishMoments", cookie, json("material_id", pictures, "user_ids", asList(guide), "filter", new JSONArray()));
        assertEquals("SUCCESS", moments(cookie, 1).getJSONObject(0).getString("status"));
        DBObject moment = one("stub_wx_sns_moment", "material_id", pictures);
        List<?> sent = (List<?>) moment.get("pictures");
        assertEquals(asList("picture", "new in"), asList(moment.get("type"), moment.get("content")));
        // The wechat URL of the first upload is written back onto the material's first image
        // entry.
        assertEquals(((DBObject) ((List<?>) one("def_material", "material_id", pictures).get("image_url")).get(0)).get("wechat_url"), sent.get(0));
        // The stored image key keeps the path exactly as given, leading slash included.
        assertEquals("/material/" + run + "/a.png", one("stub_wx_sns_image", "url", sent.get(0)).get("img_key"));
        // The second picture is a path under OSS; the poster built from poster.png is read back to
        // check its size.
        BufferedImage poster = ImageIO.read(new ByteArrayInputStream(new RestTemplate().getForObject(OSS + sent.get(1), byte[].class)));
        assertEquals(asList(200, 300), asList(poster.getWidth(), poster.getHeight()));
        // The redirect_uri entry names a file that was never uploaded, so composing the poster is
        // expected to fail and the moment is logged as FAILED.
        String broken = material(admin, "2", "Broken", "2026-12-05 10:00:00", json("image_url", JSON.parseArray("[{\"image_url\":\"material/" + run + "/none.png\",\"redirect_uri\":\"pages/goods\"}]")));
        post("/material/publishMoments", cookie, json("material_id", broken, "user_ids", asList(guide), "filter", new JSONArray()));
        // Only waits for the second log row; the count below does the check.
        moments(cookie, 2);
        assertEquals(1, count("log_wechat_moments", json("material_id", broken, "status", "FAILED")));
    }

    /** The moments of the corp once the background publishing has written the expected number. */
    JSONArray moments(String cookie, int expected) throws InterruptedException {
        // Polls up to 50 times at 200 ms, about ten seconds, until the size matches. It returns
        // the last list either way, so the caller's assertion shows what arrived.
        JSONArray list = new JSONArray();
        for (int i = 0; i < 50 && list.size() != expected; i++) {
            Thread.sleep(200);
            list = post("/material/wechatMomentsList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        }
        return list;
    }

    /**
     * Each entry is read as a DBObject and its title taken with toString, so an entry without a
     * title throws.
     */
    static List<String> titles(List<?> articles) {
        List<String> titles = new ArrayList<>();
        articles.forEach(a -> titles.add(((DBObject) a).get("title").toString()));
        return titles;
    }

    /**
     * Posted without a session, as the mini program does; the data object holds message and
     * praise_count.
     */
    JSONObject collect(String path, String openid, String type, String material) {
        return post("/mini/" + path, null, json("mini_openid", openid, "type", type, "material_id", material)).getJSONObject("data");
    }

    /**
     * Always asks for page 0 of size 10, writing both into the given object, and posts without a
     * session.
     */
    JSONArray page(String path, JSONObject data) {
        data.put("page_num", 0);
        data.put("page_size", 10);
        return post(path, null, data).getJSONObject("data").getJSONArray("list");
    }

    /**
     * Inserts straight into def_material, using one ObjectId both as _id and, in hex, as
     * material_id. The row goes under the current corp field, and the fields object is filled in
     * place.
     */
    String material(String user, String type, String name, String created, JSONObject fields) {
        ObjectId id = new ObjectId();
        fields.putAll(json("_id", id, "material_id", id.toHexString(), "material_name", name, "material_type", type, "corp_code", corp,
                "user_id", user, "is_active", "Y", "created_date", created));
        insert("def_material", fields);
        return id.toHexString();
    }
}
