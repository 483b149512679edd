/*
 * Drives the partner endpoints end to end through ApiTest's post, insert, one and count helpers,
 * checking both the HTTP answers and the stored MongoDB documents. Each test takes a fresh
 * ObjectId hex as run and puts it in every corp, app, user, open id and phone, so lookups by these
 * values find only that test's documents. seed builds a corp, an admin session, two partner groups
 * and turns recruiting and invitation rewards on. partner() then creates a member and joins it,
 * and commissions() writes the two commission records that the earnings and withdrawal assertions
 * depend on.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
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
 * Partners of the mini program, their withdrawals and invitations (refused by the
 * WeChat Pay stand-in) and the back office's partner administration and operations.
 * Each test has its own corp, partner groups and members; commissions are written by the order
 * service, so they are seeded.
 */
public class PartnerJobsTest extends ApiTest {
    /**
     * run is the per-test suffix; gold and silver hold group ids (the hex of the inserted _id);
     * cookie is the admin session used for every back-office call.
     */
    String run, corp, app, admin, gold, silver, cookie;

    @Before
    public void seed() {
        // run is a 24-character hex ObjectId, and run.substring(16) is its last 8 characters,
        // which is what keeps the phone numbers made here distinct between runs.
        run = new ObjectId().toHexString();
        corp = "partner_corp_" + run;
        app = "partner_app_" + run;
        admin = "partner_admin_" + run;
        insert("def_corp", new BasicDBObject("corp_code", corp).append("mini_appid", app));
        insert("def_user", new BasicDBObject("user_id", admin).append("user_name", "Admin " + run).append("corp_code", corp));
        // Gold has default_join_group and partner_invitation set to "Y" and silver has both set to
        // "N". Joins therefore land in gold, and joiningRules relies on a silver partner not being
        // allowed to invite.
        gold = group("Gold " + run, "Y", "Y");
        silver = group("Silver " + run, "N", "N");
        cookie = session(admin, corp, "R4000");
        // Recruiting and invitation rewards must be on before any partner() call succeeds;
        // joiningRules later switches recruiting off to check the refusal.
        post("/operation/recruitSet", cookie, json("associate_recruit_status", "Y", "invitation_reward_status", "Y"));
    }

    @Test
    public void partnersJoinInviteAndSeeTheirEarnings() {
        partner("a", null);
        assertEquals("SUCCESS", partner("b", "a").getString("status"));
        partner("c", "a");
        DBObject b = one("def_associate", "open_id", open("b"));
        // b's stored record takes a's phone as inviter_user_phone, the default gold group, the
        // nick name copied from b's def_vip record, and the corp.
        assertEquals("[" + phone("a") + ", " + gold + ", Nick b, " + corp + "]", "[" + b.get("inviter_user_phone") + ", " + b.get("group_id") + ", " + b.get("nick_name") + ", " + b.get("corp_code") + "]");
        // d has no def_vip record and does not join; the call only writes an invitation record for
        // d with its time.
        assertEquals("SUCCESS", post("/mini/addAssociateInvitate", null, json("open_id", open("d"), "share_open_id", open("a"))).getString("status"));
        assertNotNull(one("def_invition_records", "open_id", open("d")).get("invitate_time"));
        commissions();

        JSONObject home = post("/mini/partnerInfo", null, json("open_id", open("a"))).getJSONObject("data");
        // Traced from commissions(): a earns 5 as second level on o1 plus 20 as first level on o2,
        // for a total of 25. Only o1, received ten days back, counts as cashable, so 5 can be
        // cashed and 20 is still to come. The invited counts are 2 because they cover b and c but
        // not d, and both joined this month.
        assertEquals("[25.0, 5.0, 20.0, 5.0, 2, 2]", "[" + home.getDouble("total_commissions_amount") + ", " + home.getDouble("total_can_cash") + ", "
                + home.getDouble("to_be_commissions_amount") + ", " + home.getDouble("can_commissions_amount") + ", " + home.getString("total_invited_count") + ", " + home.getString("month_invited_count") + "]");
        assertEquals(2, post("/mini/statisticsInvite", null, json("open_id", open("a"))).getJSONObject("data").getIntValue("count"));
        JSONObject mine = post("/mini/myPartners", null, json("open_id", open("a"))).getJSONObject("data").getJSONObject("myPartnerInfo");
        // 100 is o1's product_amount, 10 is b's first-level commission on it and 5 is a's
        // second-level share.
        assertEquals("[100, 10, 5]", "[" + mine.getString("partnersOrderAmount") + ", " + mine.getString("partnersCommissionsAmount") + ", " + mine.getString("myCommissionsAmount") + "]");
        JSONArray partners = post("/mini/myPartnersList", null, json("open_id", open("a"), "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        assertEquals(2, partners.size());
        // The list order is not fixed, so the entry is found by its name through strings() and
        // indexOf.
        JSONObject ofB = partners.getJSONObject(strings(partners, "partnerName").indexOf("Nick b"));
        assertEquals("[10, 5]", "[" + ofB.getString("partnerCommissionsAmount") + ", " + ofB.getString("myCommissionsAmount") + "]");

        JSONObject orders = post("/mini/partnerOrderList", null, json("open_id", open("a"), "page_num", 0, "page_size", 10)).getJSONObject("data");
        assertEquals(2, orders.getIntValue("count"));
        JSONArray list = orders.getJSONArray("list");
        JSONObject byB = list.getJSONObject(strings(list, "order_id").indexOf("o1_" + run));
        // For o1, first_commission is reported as a's own share of 5, not b's 10. Both labels
        // differ from o2's, whose order has no receipt_time.
        assertEquals("[\u5408\u4f19\u4eba\u6210\u4ea4, 5.0, \u53ef\u63d0\u73b0]", "[" + byB.getString("commissionType") + ", " + byB.getDouble("first_commission") + ", " + byB.getString("settlementType") + "]");
        JSONObject own = list.getJSONObject(strings(list, "order_id").indexOf("o2_" + run));
        // o2 is a's own sale, so the full 20 is shown; it carries no receipt_time, unlike o1.
        assertEquals("[\u672c\u4eba\u6210\u4ea4, 20.0, \u672a\u5230\u63d0\u73b0\u5468\u671f]", "[" + own.getString("commissionType") + ", " + own.getDouble("first_commission") + ", " + own.getString("settlementType") + "]");
    }

    @Test
    public void joiningRules() {
        partner("a", null);
        // n has no def_vip record, so the join is refused before any partner checks run.
        assertEquals("\u672a\u83b7\u53d6\u5230\u4f1a\u5458", post("/mini/addAssociate", null, json("mini_appid", app, "open_id", open("n"))).getString("msg"));
        partner("s", null);
        // Moving s into silver in bulk via id_list takes away its right to invite, because
        // silver's partner_invitation is "N".
        post("/associate/updateAssociate", cookie, json("id_list", JSON.parseArray("[\"" + one("def_associate", "open_id", open("s")).get("_id") + "\"]"), "group_id", silver));
        // a is already a partner, so joining again is refused rather than duplicated.
        assertEquals("\u5df2\u662f\u5408\u4f19\u4eba", partner("a", null).getString("msg"));
        assertEquals("\u7cfb\u7edf\u6682\u672a\u5f00\u542f\u52a0\u5165", partner("b", "s").getString("msg"));
        // The open id of "nobody" belongs to no partner, so an invitation from it is refused.
        assertEquals("\u9080\u8bf7\u4eba\u8d26\u53f7\u5df2\u505c\u7528\uff0c\u6682\u4e0d\u80fd\u52a0\u5165", partner("b", "nobody").getString("msg"));
        post("/operation/recruitSet", cookie, json("associate_recruit_status", "N"));
        // With recruiting off, an uninvited join gets the same message as the join through s did.
        assertEquals("\u7cfb\u7edf\u6682\u672a\u5f00\u542f\u52a0\u5165", partner("b", null).getString("msg"));
        assertEquals("SUCCESS", partner("b", "a").getString("status"));
        assertEquals(0, count("def_associate", new BasicDBObject("open_id", open("b")).append("group_id", silver)));
        // partnerOrderList needs both page_num and page_size; leaving them out gets a validation
        // message instead of a list.
        assertEquals("\u8d77\u59cb\u9875\u4e0e\u6bcf\u9875\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff01", post("/mini/partnerOrderList", null, json("open_id", open("a"))).getString("msg"));
    }

    @Test
    public void withdrawalIsCheckedAndRefusedByWeChatPay() {
        partner("a", null);
        partner("b", "a");
        partner("c", "a");
        commissions();
        JSONObject status = post("/mini/vip/partnerInfo", null, json("open_id", open("a"))).getJSONObject("data");
        // a, who has partners and commissions, is reported as a partner and is_stop comes back
        // "Y".
        assertEquals("[Y, Y]", "[" + status.getString("is_partner") + ", " + status.getString("is_stop") + "]");
        // x never joined, so is_partner is "N" and no error is raised.
        assertEquals("N", post("/mini/vip/partnerInfo", null, json("open_id", open("x"))).getJSONObject("data").getString("is_partner"));
        JSONArray invited = post("/mini/vip/inviteRecordList", null, json("open_id", open("a"), "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list");
        // The invite records show the vip_name from def_vip ("Name b", "Name c"), not the nick
        // names; they are sorted because the order is not fixed.
        assertEquals("[Name b, Name c]", sorted(strings(invited, "name")));

        JSONObject transfer = json("open_id", open("a"), "mini_appid", app, "pay_amount", 6);
        // a can cash out 5 (the second-level share on o1), so asking for 6 is refused by the
        // amount check before any payment is attempted.
        assertEquals("\u8d85\u8fc7\u53ef\u63d0\u73b0\u91d1\u989d", post("/mini/vip/transfer", null, transfer).getString("msg"));
        transfer.put("pay_amount", 3);
        // 3 passes the amount check, so the payment call is made; it fails, and the message
        // carries the generated transfer order number, a's open id and the amount.
        JSONObject refused = post("/mini/vip/transfer", null, transfer);
        assertEquals("FAILED", refused.getString("status"));
        assertTrue(refused.getString("msg").startsWith("unpaid: WeChat Pay stand-in makes no transfer (order Tran"));
        assertTrue(refused.getString("msg").endsWith("open_id " + open("a") + ", amount 3)"));
        // The failed payment leaves no transfer record behind.
        assertEquals(0, post("/mini/vip/transferRecordList", null, json("open_id", open("a"), "page_num", 0, "page_size", 10)).getJSONObject("data").getJSONArray("list").size());
    }

    @Test
    public void backOfficeImportsListsChangesAndExportsPartners() throws Exception {
        partner("a", null);
        String dept = "Dept " + run;
        // The fifth row is built by hand because its third column differs from the value that
        // row() always puts there.
        JSONObject imported = upload(sheet(row("Imported one", "135" + run.substring(16), dept, "Gold " + run),
                row("Imported two", "134" + run.substring(16), dept, "Gold " + run), row("Moved a", phone("a"), "Other " + dept, "Silver " + run),
                row("Lost", "133" + run.substring(16), dept, "None " + run), new String[] {"Stopped", "131" + run.substring(16), "\u5426", "Other " + dept, "Gold " + run})).getJSONObject("data");
        // Of 5 rows, only the "Lost" row fails because its group name matches no group; the moved
        // and the inactive rows both count as successes.
        assertEquals("[1, 4, 5]", "[" + imported.getString("error_count") + ", " + imported.getString("success_count") + ", " + imported.getString("total") + "]");
        // The url returned points to an error sheet that repeats the failed row with its name and
        // phone.
        assertTrue(text(imported.getString("url")).contains("\"Lost\",\"133" + run.substring(16) + "\""));
        // The department named in the sheet is created by the import, so its id is looked up
        // afterwards.
        String deptId = one("def_dept", "dept_name", dept).get("_id").toString();
        DBObject a = one("def_associate", "open_id", open("a"));
        assertEquals("[" + one("def_dept", "dept_name", "Other " + dept).get("_id") + ", " + silver + "]", "[" + a.get("dept_id") + ", " + a.get("group_id") + "]");
        // The row with the other active flag is stored with is_active "N".
        assertEquals("N", one("def_associate", "phone", "131" + run.substring(16)).get("is_active"));

        // Filtering by the new department leaves out a and "Stopped", which were imported into
        // "Other" + dept, so only the two imported partners remain.
        JSONArray list = list(cookie, deptId);
        assertEquals("[Imported one, Imported two]", sorted(strings(list, "name")));
        assertEquals("[" + dept + ", Gold " + run + ", N]", "[" + list.getJSONObject(0).getString("dept_name") + ", " + list.getJSONObject(0).getString("group_name") + ", " + list.getJSONObject(0).getString("is_bing") + "]");
        // Which of the two is "one" depends on the list order, and later steps only need two
        // distinct ids.
        String one = list.getJSONObject(0).getString("id"), two = list.getJSONObject(1).getString("id");
        assertEquals("SUCCESS", post("/associate/updateAssociate", cookie, json("id", one, "name", "Renamed", "remark", "vip", "phone", "132" + run.substring(16))).getString("status"));
        // The phone just given to "one" is already taken, so setting it on "two" is refused.
        assertEquals("\u5408\u4f19\u4eba\u624b\u673a\u53f7\u5df2\u5b58\u5728", post("/associate/updateAssociate", cookie, json("id", two, "phone", "132" + run.substring(16))).getString("msg"));
        post("/associate/updateAssociate", cookie, json("id_list", JSON.parseArray("[\"" + two + "\"]"), "group_id", silver));
        JSONArray changed = list(cookie, deptId);
        assertEquals("[Renamed, vip, Silver " + run + "]", "[" + byId(changed, one).getString("name") + ", " + byId(changed, one).getString("remark") + ", " + byId(changed, two).getString("group_name") + "]");

        assertEquals("\u5220\u9664\u5408\u4f19\u4eba\u5931\u8d25", post("/associate/delAssociate", cookie, json("id_list", JSON.parseArray("[\"" + two + "\"]"))).getString("msg"));
        assertEquals("SUCCESS", post("/associate/delAssociate", cookie, json("id_list", JSON.parseArray("[\"" + two + "\"]"), "is_active", "N")).getString("status"));
        assertEquals("N", one("def_associate", "_id", new ObjectId(two)).get("is_active"));

        // Three paid orders shared by a come from buyers x, y and x, so a has two distinct buyers.
        for (String buyer : new String[] {"x", "y", "x"}) {
            insert("def_order", json("order_id", "partner_" + new ObjectId(), "share_open_id", open("a"), "open_id", open(buyer), "pay_status", "1"));
        }
        assertEquals("SUCCESS", post("/associate/exportAssociate", cookie, json("filter", new JSONArray())).getString("status"));
        String file = exportedText(admin);
        // The export is CSV with quoted fields; splitting a's line on "," gives the columns, and
        // the ninth (index 8) is expected to be 2, the count of distinct buyers rather than of
        // orders.
        assertEquals("2", Arrays.stream(file.split("\n")).filter(line -> line.contains(phone("a"))).findFirst().get().split("\",\"")[8]);
        assertTrue(file.contains("\"Renamed\",\"132" + run.substring(16) + "\""));
        // "Imported two" was deactivated above but is still in the export.
        assertTrue(file.contains("\"Imported two\""));
        // The same admin logged in with the guide role is refused the listing.
        assertEquals("\u5f53\u524d\u767b\u9646\u8d26\u53f7\u6ca1\u6709\u6743\u9650\u8bbf\u95ee", post("/associate/listAssociate", session(admin, corp, "guide"), json("filter", filter(deptId))).getString("msg"));
    }

    @Test
    public void leadersExportThePartnersOfTheirTeams() throws Exception {
        // The leader belongs to a team and one partner is tied to the leader by user_id. The
        // export run under the leader role with that team id must include this partner.
        String leader = "partner_leader_" + run, team = new ObjectId().toHexString();
        insert("def_team_member", json("team_id", team, "user_id", leader, "is_active", "Y"));
        insert("def_associate", json("name", "Led " + run, "phone", "130" + run.substring(16), "user_id", leader, "corp_code", corp, "is_active", "Y"));
        assertEquals("SUCCESS", post("/associate/exportAssociate", session(leader, corp, "leader", team), json()).getString("status"));
        assertTrue(exportedText(leader).contains("\"Led " + run + "\""));
    }

    @Test
    public void operationsSetTheCardThePosterAndTheSwitches() {
        partner("a", null);
        String name = "Card " + run;
        assertEquals("SUCCESS", post("/operation/saveTemplate", cookie, json("template_name", name + " 1")).getString("status"));
        post("/operation/saveTemplate", cookie, json("template_name", name + " 2"));
        JSONArray templates = post("/operation/queryTemplate", cookie, json()).getJSONObject("data").getJSONArray("list");
        List<String> names = strings(templates, "template_name");
        assertTrue(names.contains(name + " 1") && names.contains(name + " 2"));
        String code = templates.getJSONObject(names.indexOf(name + " 2")).getString("template_code");
        // The template code generated on save is expected to be five characters long.
        assertEquals(5, code.length());

        assertEquals("SUCCESS", post("/operation/operationSave", cookie, json("template_code", code)).getString("status"));
        // The card query answers with the template chosen by operationSave, and a, being a gold
        // partner, can join the group.
        JSONObject card = post("/mini/inviteCardQuery", cookie, json("mini_openid", open("a"), "mini_appid", app)).getJSONObject("data");
        assertEquals("[" + name + " 2, " + corp + ", Y, Y]", "[" + card.getJSONObject("operation").getString("template_name") + ", "
                + card.getJSONObject("operation").getString("corp_code") + ", " + card.getString("is_partner") + ", " + card.getString("can_join_group") + "]");

        // A second session for corp + "_2" gets its own recruit settings, so the checks below show
        // that settings and posters are kept per corp.
        String other = session(admin, corp + "_2", "R4000");
        post("/operation/recruitSave", other, json());
        post("/operation/recruitSet", other, json("associate_recruit_status", "Y", "invitation_reward_status", "Y"));
        assertEquals("SUCCESS", post("/operation/recruitSave", cookie, json()).getString("status"));
        // Queried with the other session, the poster belongs to that session's corp.
        assertEquals(corp + "_2", post("/mini/recruitPostQuery", other, json("open_id", open("w"))).getJSONObject("data").getJSONObject("recruit").getString("corp_code"));
        // Passing share_open_id records a promotion for the viewer v, copying the sharer's name,
        // group name and open id.
        JSONObject poster = post("/mini/recruitPostQuery", cookie, json("open_id", open("v"), "share_open_id", open("a"))).getJSONObject("data");
        assertEquals(corp, poster.getJSONObject("recruit").getString("corp_code"));
        DBObject promotion = one("def_promotion", "open_id", open("v"));
        assertEquals("[Name a, Gold " + run + ", " + open("a") + "]", "[" + promotion.get("associate_name") + ", " + promotion.get("group_name") + ", " + promotion.get("share_open_id") + "]");

        assertEquals("SUCCESS", post("/operation/recruitSet", cookie, json("associate_recruit_status", "N", "invitation_reward_status", "N")).getString("status"));
        JSONObject set = post("/operation/recruitSetQuery", cookie, json()).getJSONObject("data").getJSONObject("recruitSet");
        assertEquals("[N, N, " + corp + "]", "[" + set.getString("associate_recruit_status") + ", " + set.getString("invitation_reward_status") + ", " + set.getString("corp_code") + "]");
        // Turning recruiting off for this corp leaves the other corp's setting at "Y".
        assertEquals("Y", post("/operation/recruitSetQuery", other, json()).getJSONObject("data").getJSONObject("recruitSet").getString("associate_recruit_status"));
        // Without a session, recruitSave writes no def_recruit record under the corp code counted
        // on the next line.
        post("/operation/recruitSave", null, json());
        assertEquals(0, count("def_recruit", json("corp_code", "C10021")));
        // With recruiting off, the card reports that a can no longer join the group.
        assertEquals("N", post("/mini/inviteCardQuery", cookie, json("mini_openid", open("a"), "mini_appid", app)).getJSONObject("data").getString("can_join_group"));
    }

    /** Joins the member of this letter as a partner, invited by the one of the other letter. */
    JSONObject partner(String who, String sharer) {
        // The def_vip record is created only once per open id, so calling partner() again for the
        // same letter (as joiningRules does) reuses the member.
        if (count("def_vip", new BasicDBObject("mini_openid", open(who))) == 0) {
            insert("def_vip", new BasicDBObject("vip_id", "partner_vip_" + who + run).append("mini_openid", open(who)).append("mini_appid", app).append("corp_code", corp)
                    .append("vip_phone", phone(who)).append("vip_name", "Name " + who).append("nick_name", "Nick " + who).append("is_active", "Y"));
        }
        // Without a sharer, share_open_id is sent as null, which is an uninvited join.
        return post("/mini/addAssociate", null, json("mini_appid", app, "open_id", open(who), "share_open_id", sharer == null ? null : open(sharer)));
    }

    /** As the order service writes them: b's customer paid 100 (received long ago), a sold 200 himself (not received). */
    void commissions() {
        // 10L * 24 * 3600 * 1000 is 864,000,000 ms, so old is ten days ago; only o1 gets a
        // receipt_time, and that makes o1's share cashable while o2's is still pending.
        String old = TimeUtils.getTime(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        insert("def_order_commission", new BasicDBObject("order_id", "o1_" + run).append("share_open_id", open("b")).append("share_first_open_id", open("b"))
                .append("share_second_open_id", open("a")).append("product_amount", 100.0).append("first_commission", 10.0).append("second_commission", 5.0)
                .append("pay_status", "1").append("pay_date", TimeUtils.getCurrentTimeInString()).append("receipt_time", old).append("created_date", old));
        insert("def_order_commission", new BasicDBObject("order_id", "o2_" + run).append("share_open_id", open("a")).append("share_first_open_id", open("a"))
                .append("product_amount", 200.0).append("first_commission", 20.0).append("second_commission", 0.0)
                .append("pay_status", "1").append("pay_date", TimeUtils.getCurrentTimeInString()).append("created_date", TimeUtils.getCurrentTimeInString()));
    }

    String open(String who) {
        // For example, open("a") is "partner_open_a_" + run.
        return "partner_open_" + who + "_" + run;
    }

    String phone(String who) {
        // The first letter's char code is inserted, so "a" gives "197" followed by the last 8
        // characters of run, and "b" gives "198" followed by the same characters.
        return "1" + (int) who.charAt(0) + run.substring(16);
    }

    String group(String name, String byDefault, String invites) {
        ObjectId id = new ObjectId();
        // _id and group_id hold the same value, so a group can be matched by either; the rates of
        // 10 and 5 match the 10% and 5% of 100 written in commissions().
        insert("def_partner_group", new BasicDBObject("_id", id).append("group_id", id.toHexString()).append("group_name", name).append("first_level_rate", 10.0)
                .append("second_level_rate", 5.0).append("default_join_group", byDefault).append("partner_invitation", invites).append("corp_code", corp).append("is_active", "Y"));
        return id.toHexString();
    }

    JSONArray list(String cookie, String deptId) {
        // Always reads the first page of up to 10 partners in the given department.
        return post("/associate/listAssociate", cookie, json("page_num", 0, "page_size", 10, "filter", filter(deptId))).getJSONObject("data").getJSONArray("list");
    }

    static JSONArray filter(String deptId) {
        JSONArray filter = new JSONArray();
        // The list endpoints filter with screen_key/screen_value pairs; here there is a single
        // pair on dept_id.
        filter.add(json("screen_key", "dept_id", "screen_value", deptId));
        return filter;
    }

    static JSONObject byId(JSONArray list, String id) {
        // If the id is missing, indexOf gives -1 and getJSONObject fails.
        return list.getJSONObject(strings(list, "id").indexOf(id));
    }

    JSONObject upload(byte[] xls) {
        return postFile("/associate/importAssociate", cookie, "partners.xls", xls);
    }

    static String[] row(String name, String phone, String dept, String group) {
        // The third column is always the active value that row() puts there; a row with another
        // value has to be built by hand.
        return new String[] {name, phone, "\u662f", dept, group};
    }

    static byte[] sheet(String[]... rows) throws Exception {
        // The header names are only labels; the rows follow the column order name, phone, active,
        // dept, group.
        return xls(new String[] {"name", "phone", "active", "dept", "group"}, rows);
    }
}
