/*
 * Seeds a fresh corp for every test: two active users, a corp team with a child team linked in
 * def_team_child, and a paid order on the corp team. Each test then calls the back-office team
 * endpoints through ApiTest's post helpers and checks both the responses and the MongoDB and Redis
 * state behind them. Every name and code carries run, a new ObjectId hex, so counts and name lists
 * only match this test's rows even when the database is shared. The helpers at the end either
 * insert rows (user, team, apply, flow) or read state back (defaults, defaultAccount, info,
 * upload), and every test relies on seed having filled the fields first.
 */
package kr.soltadex.mini.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import kr.soltadex.mini.ApiTest;
import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Teams and payment accounts, team applications and members of the back office. Each
 * test has its own corp, users and teams: a corp team with a child team.
 */
public class TeamJobsTest extends ApiTest {
    /**
     * Used only to read the cached default payment account, stored as JSON under "team_payment_"
     * plus the team id.
     */
    @Autowired
    RedisClient redisClient;

    /**
     * Filled by seed before each test. boss leads the corp team; guide leads the child team and is
     * a member of both teams.
     */
    String run, corp, boss, guide, corpTeam, childTeam;

    @Before
    public void seed() {
        // A new 24-character hex per test, appended to corp, user and team names so assertions
        // never match rows left by other runs.
        run = new ObjectId().toHexString();
        corp = "team_corp_" + run;
        boss = user("Boss", "Y");
        guide = user("Guide", "Y");
        // The corp team has is_corp "Y", leader boss and members boss and guide, so the listing
        // later expects its user_count to be 2.
        corpTeam = team("team Head " + run, boss, "Y", "2026-01-01 00:00:00", boss, guide);
        // The child team gets the later created_date, and the list assertions expect it ahead of
        // the corp team.
        childTeam = team("team Shop " + run, guide, "N", "2026-01-02 00:00:00", guide);
        // This link from the child (from_team_id) to the corp team (to_team_id) is what the page
        // listing reports as child_team_count 1 for the head team.
        insert("def_team_child", json("from_team_id", childTeam, "to_team_id", corpTeam, "is_active", "Y"));
        // A paid order (pay_status "1") of 120.5 on the corp team; the listing is expected to
        // report this sum as all_amount.
        insert("def_order", json("order_id", "team_" + run, "team_id", corpTeam, "pay_status", "1", "order_amount_pay", 120.5));
    }

    @Test
    public void teamsAreListedByPageAndForTheirMembers() {
        // With the R4000 role the boss sees both teams of the corp. An empty filter array means no
        // screening.
        JSONObject page = post("/team/getTeamsByPage", session(boss, corp, "R4000"), json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data");
        JSONArray list = page.getJSONArray("list");
        assertEquals("2", page.getString("count"));
        assertEquals("[team Shop " + run + ", team Head " + run + "]", strings(list, "name").toString());
        // Index 1 is the head team, because the child team is listed first.
        JSONObject head = list.getJSONObject(1);
        // leader_name comes from the leader's def_user name, child_team_count from def_team_child,
        // user_count from the two members, and all_amount from the paid order.
        assertEquals("[Boss " + run + ", 1, 2, 120.5]", List.of(head.getString("leader_name"), head.getString("child_team_count"), head.getString("user_count"), head.getString("all_amount")).toString());

        // A "leader" session that names childTeam only gets that team back, not the whole corp.
        JSONArray mine = post("/team/getTeamsByPage", session(guide, corp, "leader", childTeam), json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data").getJSONArray("list");
        assertEquals("[team Shop " + run + "]", strings(mine, "name").toString());
        // Filters are arrays of screen_key/screen_value pairs. "Head" matches part of the name, so
        // only the corp team is returned.
        JSONArray filter = JSON.parseArray("[{\"screen_key\":\"name\",\"screen_value\":\"Head\"}]");
        JSONArray all = post("/team/getTeamsAll", session(guide, corp, "guide"), json("filter", filter)).getJSONObject("data").getJSONArray("list");
        assertEquals("[" + corpTeam + "]", strings(all, "id").toString());
        // With no filter key at all, the guide session still counts both teams of the corp.
        assertEquals("2", post("/team/getTeamsAll", session(guide, corp, "guide"), json()).getJSONObject("data").getString("count"));
    }

    @Test
    public void paymentAccountsKeepOneDefault() {
        String cookie = session(boss, corp, "R4000");
        // A request without an id creates an account. Being the team's first, it becomes the
        // default that is cached in Redis.
        post("/team/editPaymentAccount", cookie, json("team_id", corpTeam, "name", "Head pay", "mch_id", "m" + run, "key", "k" + run, "file_url", "/static/1/apiclient_cert.p12"));
        String first = defaultAccount();
        // The cached JSON carries the account's own fields, so a reader of the cache needs no
        // database call.
        JSONObject kept = JSON.parseObject(redisClient.getValueOps().getValueString("team_payment_" + corpTeam));
        assertEquals("[Head pay, m" + run + ", k" + run + ", /static/1/apiclient_cert.p12]", List.of(kept.getString("name"), kept.getString("mch_id"), kept.getString("key"), kept.getString("file_url")).toString());
        assertEquals("m" + run, info(cookie).getJSONArray("payments").getJSONObject(0).getString("mch_id"));
        // A second new account sent with is_default "Y" takes the default. The previous default is
        // set to "N", leaving one "Y" per team.
        post("/team/editPaymentAccount", cookie, json("team_id", corpTeam, "is_default", "Y"));
        String second = defaultAccount();
        assertEquals(Map.of(first, "N", second, "Y"), defaults(cookie));

        // Sending an existing id with is_default "Y" moves the default back, and the Redis entry
        // follows it.
        assertEquals("操作成功", post("/team/editPaymentAccount", cookie, json("id", first, "team_id", corpTeam, "is_default", "Y")).getJSONObject("data").getString("message"));
        assertEquals(Map.of(first, "Y", second, "N"), defaults(cookie));
        assertEquals(first, defaultAccount());

        // Deleting the default promotes the remaining account and rewrites the cache.
        post("/team/delPaymentAccount", cookie, json("id", first));
        assertEquals(Map.of(second, "Y"), defaults(cookie));
        assertEquals(second, defaultAccount());
        // Deleting the last account removes every row and the Redis key. The team info still loads
        // afterwards.
        post("/team/delPaymentAccount", cookie, json("id", second));
        assertEquals(0, count("def_payment_account", json("team_id", corpTeam)));
        assertNull(redisClient.getValueOps().getValueString("team_payment_" + corpTeam));
        assertEquals("Boss " + run, info(cookie).getString("leader_name"));
    }

    @Test
    public void teamsAreExported() throws Exception {
        assertEquals("导出成功", post("/team/outputTeams", session(boss, corp, "R4000"), json("filter", new JSONArray())).getJSONObject("data").getString("message"));
        // exportedText (from ApiTest) reads the file the export wrote for the boss.
        String csv = exportedText(boss);
        // Rows are quoted CSV with the team name followed by the leader's user name.
        assertTrue(csv, csv.contains("\"team Shop " + run + "\",\"Guide " + run + "\""));
        assertTrue(csv, csv.contains("\"team Head " + run + "\",\"Boss " + run + "\""));
    }

    @Test
    public void certificatesAreKeptInTheirFolder() throws Exception {
        String cookie = session(boss, corp, "R4000");
        // Without a file_url the certificate goes to a new numbered folder under
        // service-weixinpay/static, keeping the upload's file name.
        String url = upload(cookie, "first", null).getJSONObject("data").getString("file_url");
        assertTrue(url, url.matches(".*/service-weixinpay/static/\\d+/apiclient_cert\\.p12"));
        // Passing the earlier URL overwrites that file in place: the same URL comes back and the
        // file now holds "second".
        assertEquals(url, upload(cookie, "second", url).getJSONObject("data").getString("file_url"));
        assertEquals("second", new String(Files.readAllBytes(new File(url).toPath())));
        // A URL outside the static folder is refused, and the answer's msg carries the failure
        // text.
        assertEquals("上传失败", upload(cookie, "third", url.replace("/service-weixinpay/static/", "/service-weixinpay/")).getString("msg"));
    }

    @Test
    public void bankrollFlowsOfTheTeams() {
        // The corp team gets a flow of 50.0 by guide, the child team one of 20.0 by boss.
        flow(corpTeam, guide, 50.0, "2026-02-01 00:00:00");
        flow(childTeam, boss, 20.0, "2026-02-02 00:00:00");
        // A third team outside the session's team list; its flow of 10.0 must not appear.
        flow(team("team Other " + run, boss, "N", "2026-01-03 00:00:00", boss), boss, 10.0, "2026-02-03 00:00:00");
        // The extra arguments are the teams whose flows this session may see.
        String cookie = session(boss, corp, "R4000", corpTeam, childTeam);
        JSONObject all = post("/team/getBankrollFlowList", cookie, json("page_num", 0, "page_size", 10, "filter", new JSONArray())).getJSONObject("data");
        // The child team's flow has the later created_date and is listed first.
        assertEquals("[team Shop " + run + ", team Head " + run + "]", strings(all.getJSONArray("list"), "team_name").toString());
        assertEquals("[Boss " + run + ", Guide " + run + "]", strings(all.getJSONArray("list"), "bankroll_user_name").toString());
        // Both screens apply together: an exact user name and a partial team name leave only
        // guide's 50.0 on the head team.
        JSONArray filter = JSON.parseArray("[{\"screen_key\":\"user_name\",\"screen_value\":\"Guide " + run + "\"},{\"screen_key\":\"team_name\",\"screen_value\":\"Head\"}]");
        JSONArray list = post("/team/getBankrollFlowList", cookie, json("page_num", 0, "page_size", 10, "filter", filter)).getJSONObject("data").getJSONArray("list");
        assertEquals("[50.0]", strings(list, "amount").toString());
        // create_user_name is resolved from creator_id, which flow always sets to boss.
        assertEquals("Boss " + run, list.getJSONObject(0).getString("create_user_name"));
    }

    @Test
    public void applicationsArePassedRejectedAndRemoved() {
        // Applicants start inactive ("N"), so activation on passing can be checked.
        String ann = user("Ann", "N"), bob = user("Bob", "N"), cid = user("Cid", "N");
        // Each apply writes a join_team log row and an application row pointing at it.
        String passed = apply(ann), rejected = apply(bob), removed = apply(cid);
        String cookie = session(boss, corp, "R4000");
        // Screening by leader_user_id selects the three applications addressed to boss.
        JSONArray filter = JSON.parseArray("[{\"screen_key\":\"leader_user_id\",\"screen_value\":\"" + boss + "\"}]");
        JSONObject list = post("/team/applyTeamList", cookie, json("page_num", 0, "page_size", 10, "filter", filter)).getJSONObject("data");
        assertEquals("3", list.getString("count"));

        // Passing makes the user active and a member of the corp team, which then shows in that
        // user's getTeamsAll.
        assertEquals("修改成功", post("/team/passApplyTeam", cookie, json("ids", List.of(passed))).getString("msg"));
        assertEquals("Y", one("def_user", "user_id", ann).get("is_active"));
        assertEquals("[" + corpTeam + "]", strings(post("/team/getTeamsAll", session(ann, corp, "guide"), json()).getJSONObject("data").getJSONArray("list"), "id").toString());

        // Rejecting stores the reason and writes exactly one log_sms row for the applicant's
        // phone.
        post("/team/rejectApplyTeam", cookie, json("id", rejected, "reason", "unknown shop"));
        assertEquals("unknown shop", one("def_apply_team", "_id", new ObjectId(rejected)).get("reason"));
        assertEquals(1, count("log_sms", json("phone", one("def_user", "user_id", bob).get("phone"))));
        assertEquals("删除成功", post("/team/removeApplyTeam", cookie, json("id", removed)).getString("msg"));

        // The removed application no longer lists. The others keep status "2" (rejected) and "1"
        // (passed), and the rejected user stays inactive.
        JSONArray left = post("/team/applyTeamList", cookie, json("page_num", 0, "page_size", 10, "filter", filter)).getJSONObject("data").getJSONArray("list");
        assertEquals(2, left.size());
        assertEquals("2", left.getJSONObject(strings(left, "id").indexOf(rejected)).getString("status"));
        assertEquals("1", left.getJSONObject(strings(left, "id").indexOf(passed)).getString("status"));
        assertEquals("N", one("def_user", "user_id", bob).get("is_active"));

        String dan = user("Dan", "N"), lost = apply(dan);
        // With its log_team_member row gone, passing Dan's application must fail.
        mongoTemplate.getCollection("log_team_member").remove(new BasicDBObject("user_id", dan));
        assertEquals("修改失败", post("/team/passApplyTeam", cookie, json("ids", List.of(lost))).getString("msg"));
        // On failure nothing changes: status stays the integer 0 that apply stored, and Dan stays
        // inactive.
        assertEquals("[0, N]", List.of(one("def_apply_team", "_id", new ObjectId(lost)).get("status"), one("def_user", "user_id", dan).get("is_active")).toString());
    }

    @Test
    public void membersJoinAndLeaveATeam() {
        String ann = user("Ann", "Y"), bob = user("Bob", "Y");
        // This endpoint takes its parameters inside a "data" wrapper with an "id". user_ids is one
        // comma-separated string.
        JSONObject body = json("id", "test", "data", json("user_ids", ann + "," + bob, "team_id", childTeam));
        assertEquals("SUCCESS", postBody("/team/batchAddMembersIntoTeam", null, body).getString("status"));
        // New members are appended after the existing guide, in the order given.
        assertEquals(List.of(guide, ann, bob), one("def_team", "_id", new ObjectId(childTeam)).get("members"));
        assertEquals(2, count("def_team_member", json("team_id", childTeam, "is_active", "Y", "user_id", new BasicDBObject("$in", List.of(ann, bob)))));

        // Leaving reports 2, drops both from members and marks their member rows "N". guide's row
        // stays "Y", so exactly 2 rows are inactive.
        assertEquals(2, postBody("/team/batchAddMembersLeaveTeam", null, body).getJSONObject("data").getIntValue("count"));
        assertEquals(List.of(guide), one("def_team", "_id", new ObjectId(childTeam)).get("members"));
        assertEquals(2, count("def_team_member", json("team_id", childTeam, "is_active", "N")));

        // Without the data wrapper no user_ids arrive, and the call fails with code -1 and its
        // message.
        JSONObject refused = post("/team/batchAddMembersIntoTeam", null, json("team_id", childTeam));
        assertEquals("[FAILED, -1, 申请入团用户不存在!]", List.of(refused.getString("status"), refused.getString("code"), refused.getString("msg")).toString());
        // A team id that matches no team is refused with its own message.
        assertEquals("团队不存在!", post("/team/batchAddMembersLeaveTeam", null, json("user_ids", ann, "team_id", new ObjectId().toHexString())).getString("msg"));
    }

    /** The team's payment accounts as id: is_default. */
    Map<String, String> defaults(String cookie) {
        // Built from the payments array of the team info. A later entry with the same id would
        // overwrite an earlier one.
        Map<String, String> accounts = new HashMap<>();
        info(cookie).getJSONArray("payments").forEach(a -> accounts.put(((JSONObject) a).getString("id"), ((JSONObject) a).getString("is_default")));
        return accounts;
    }

    /** The id of the default account that the program keeps in Redis for the team. */
    String defaultAccount() {
        // Reads the "_id" of the JSON cached for the corp team, not a database row.
        return JSON.parseObject(redisClient.getValueOps().getValueString("team_payment_" + corpTeam)).getString("_id");
    }

    JSONObject info(String cookie) {
        // The team info sits in data.message of the answer and holds leader_name and payments.
        return post("/team/getTeamInfo", cookie, json("id", corpTeam)).getJSONObject("data").getJSONObject("message");
    }

    JSONObject upload(String cookie, String content, String fileUrl) {
        // Sends a multipart upload named apiclient_cert.p12 whose bytes are the given text. A null
        // fileUrl asks for a new location.
        return postFile("/team/luploadCertificate", cookie, "apiclient_cert.p12", content.getBytes(), "file_url", fileUrl);
    }

    String user(String name, String active) {
        ObjectId id = new ObjectId();
        // user_id repeats the _id hex. The phone is "139" plus the last 8 hex characters of that
        // id, so each user gets a distinct phone.
        insert("def_user", json("_id", id, "user_id", id.toHexString(), "user_name", name + " " + run, "phone", "139" + id.toHexString().substring(16),
                "corp_code", corp, "is_active", active));
        return id.toHexString();
    }

    String team(String name, String leader, String isCorp, String created, String... members) {
        ObjectId id = new ObjectId();
        insert("def_team", json("_id", id, "name", name, "leader", leader, "is_corp", isCorp, "corp_code", corp, "members", new ArrayList<>(List.of(members)),
                "is_active", "Y", "created_date", created));
        // Every listed member also gets an active def_team_member row, so members and member rows
        // agree from the start.
        for (String member : members) {
            insert("def_team_member", json("team_id", id.toHexString(), "user_id", member, "is_active", "Y"));
        }
        return id.toHexString();
    }

    String apply(String user) {
        ObjectId log = new ObjectId(), id = new ObjectId();
        // The log row is tied to the corp team with status "0"; passing the application depends on
        // it.
        insert("log_team_member", json("_id", log, "team_id", corpTeam, "user_id", user, "type", "join_team", "status", "0"));
        // created_date ends with the number of the boss's applications already stored (0, 1, 2 …),
        // so each later application sorts later.
        insert("def_apply_team", json("_id", id, "leader_user_id", boss, "apply_user_id", user, "log_team_member_id", log.toHexString(),
                "phone", one("def_user", "user_id", user).get("phone"), "status", 0, "is_active", "Y", "created_date", "2026-03-0" + count("def_apply_team", json("leader_user_id", boss))));
        return id.toHexString();
    }

    void flow(String team, String user, double amount, String created) {
        // Every flow is of type "in", with boss as creator_id.
        insert("def_bankroll_flow", json("team_id", team, "user_id", user, "creator_id", boss, "amount", amount, "type", "in", "is_active", "Y", "created_date", created));
    }
}
