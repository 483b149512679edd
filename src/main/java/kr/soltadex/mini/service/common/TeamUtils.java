/*
 * Gathers team data from a remote team service via TeamAgent and from the MongoDB def_team and
 * def_team_child collections. It fetches single teams, child teams, members and parent ids, and
 * builds a slash-separated ancestry name cached in Redis. processTeamCondition and
 * processTeamConditionV2 turn screen filters into the final list of team ids to query. They expand
 * children through getChildTeams when asked, and fall back to a default team list when no specific
 * team is chosen.
 */
package kr.soltadex.mini.service.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * @ClassName: TeamUtils
 * 
 * @Description 团队信息工具类
 */
@Component
public final class TeamUtils {

    private static final Logger log = LoggerFactory.getLogger(TeamUtils.class);
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;
    @Autowired
    TeamAgent teamAgent;

    /**
     * @Description 获取团队信息不包含无用信息
     */
    public JSONObject getTeam(String team_id) {
        // Returns null, and only logs, when the service call throws; this includes a null
        // response, since reading "message" from it throws too.
        JSONObject team_info = null;
        JSONObject param = new JSONObject();
        param.put("team_id", team_id);
        param.put("user_id", "");
        try {
            JSONObject message = teamAgent.getData(param, "/team/queryTeamByIdWithNothing");/*team*/
            team_info = message.getJSONObject("message");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);

        }
        return team_info;
    }

    /**
     * @Description 得到所有子团队
     */
    public List<String> getChildTeams(String team_id, String is_contains_self, String is_all_child) {
        JSONObject team = new JSONObject();
        team.put("team_id", team_id);
        team.put("is_contains_self", is_contains_self);
        team.put("is_all_child", is_all_child);
        // Unlike getTeam, service failures here propagate to the caller. The "list" value is cast
        // unchecked to a list of strings.
        JSONObject team_info = teamAgent.getData(team, "/team/getChildTeams"); /*team*/
        return (List)team_info.get("list");
    }

    /**
     * @Description 根据团队信息获取团队的成员
     */
    public JSONArray getTeamMembers(JSONArray team_ids) {
        try {
            JSONObject team = new JSONObject();
            team.put("team_ids", team_ids);
            JSONObject team_info = teamAgent.getData(team, "/team/queryTeamMembersWithNothing"); /*team*/
            JSONArray members = team_info.getJSONArray("message");
            return members;
        } catch (Exception e) {
            // Any failure, including a missing response, yields null rather than an empty array.
            return null;
        }
    }

    /**
     * @Description 获取包含父级团队的完整团队名称，结果缓存到redis
     */
    public String getFatherTeamNames(String team_id) {
        String value = "";
        // The id is appended with no separator; for example, team "abc" uses the key
        // "team_id_fullabc".
        String key = "team_id_full" + team_id;
        if (redisClient.exists(key)) {
            value = redisClient.getValueOps().getValueString(key);
        } else {
            value = getFatherTeamName(team_id, "");
            // The computed name is cached with no expiry argument, even when it is an empty string
            // for an unknown team. A renamed team keeps returning the cached name while the key
            // exists.
            redisClient.getValueOps().setValueString(key, value);
        }
        return value;
    }


    /**
     * @Description 递归查找团队名称 拼接成名称集合
     */
    private String getFatherTeamName(String team_id, String father_names) {
        // Walks upward: each call puts the current team's name in front of the path built so far,
        // then follows the def_team_child link whose from_team_id is this team to its to_team_id.
        // For team "Sales" under "East" under "HQ", the calls produce "Sales", then "East/Sales",
        // then "HQ/East/Sales". The walk stops at a team with no parent link or no record and
        // returns what was built.
        DBCollection collection_tc = mongoTemplate.getCollection("def_team_child");
        DBCollection collection_t = mongoTemplate.getCollection("def_team");
        // new ObjectId throws IllegalArgumentException when team_id is not a valid 24-character
        // hex id, and that exception reaches getFatherTeamNames.
        BasicDBObject team_object = new BasicDBObject("_id", new ObjectId(team_id));
        DBObject object_t = collection_t.findOne(team_object);
        if (object_t != null) {

            String name = object_t.get("name").toString();
            if (father_names.equals("")) {
                father_names = name;
            } else {
                father_names = name + "/" + father_names;
            }
            BasicDBObject team_child_query = new BasicDBObject("from_team_id", team_id);
            DBObject object = collection_tc.findOne(team_child_query);
            if (object != null) {

                String father_team_id = object.get("to_team_id").toString();
                father_names = getFatherTeamName(father_team_id, father_names);

            }
        }
        return father_names;
    }

    /**
     * @Description 拼接团队过滤条件
     */
    public BasicDBList processTeamCondition(HttpServletRequest request, JSONArray filter) {
        // The default scope comes from the session. For any role other than "R4000" it is the
        // session's teamList; for that role it stays an empty list.
        String role = request.getSession().getAttribute("role") != null ? request.getSession().getAttribute("role").toString() : "";
        BasicDBList team_ids = new BasicDBList();
        if (!"R4000".equals(role)) {
            team_ids = (BasicDBList)request.getSession().getAttribute("teamList");
        }
        // 接口传参过来的teams条件
        JSONArray teams = new JSONArray();
        // 页面选点的是否需要查询子团队
        String is_contains_child = "";
        // Scans every filter entry. A team_id value beginning with "[" is parsed as a JSON array
        // and replaces the teams gathered so far, while a plain value is appended. For
        // is_contains_child, the last entry wins.
        for (int i = 0; i < filter.size(); i++) {
            JSONObject screen_obj = filter.getJSONObject(i);
            if (screen_obj.containsKey("screen_key") && "team_id".equals(screen_obj.getString("screen_key"))) {
                String screen_team_id = screen_obj.getString("screen_value");
                if (StringUtils.isNotNull(screen_team_id)) {
                    if (screen_team_id.startsWith("[")) {
                        teams = JSONArray.parseArray(screen_team_id);
                    } else {
                        teams.add(screen_team_id);
                    }
                }
            }
            //是否需要查询子团队
            if (screen_obj.containsKey("screen_key") && screen_obj.getString("screen_key").equals("is_contains_child")) {
                is_contains_child = screen_obj.getString("screen_value");
            }
        }
        BasicDBList dbList = new BasicDBList();// 最终查询的团队信息
        // Any empty id discards the whole selection; for example, ["a","","b"] leaves dbList
        // empty, which below means the default scope is used.
        for (int i = 0; i < teams.size(); i++) {
            String team_id = teams.getString(i);
            dbList.add(team_id);
            if (team_id.equals("")) {// 不传团队的时候查询最大团队
                dbList.clear();
                break;
            }

        }
        // Children are resolved at all depths, each team included. With no explicit selection the
        // default scope is expanded; otherwise the selected teams are.
        if (is_contains_child.equals("Y")) {// 需要查询子团队
            List<String> team_childs = new ArrayList<String>();
            if (dbList.size() == 0) {
                for (int i = 0; i < team_ids.size(); i++) {
                    String team_id = team_ids.get(i).toString();
                    team_childs.addAll(getChildTeams(team_id, "Y", "Y"));
                }
            } else {
                for (int i = 0; i < teams.size(); i++) {
                    String team_id = teams.getString(i);
                    team_childs.addAll(getChildTeams(team_id, "Y", "Y"));
                }
            }

            // A child is appended only if it is not already present, so the selected ids stay in
            // front in their order.
            for (int i = 0; i < team_childs.size(); i++) {
                if (!dbList.contains(team_childs.get(i))) {
                    dbList.add(team_childs.get(i));
                }
            }
        } else if (dbList.size() == 0) {// 不查询子团队 并且查询团队为最大团队 重置团队信息
            // The default list object itself is returned, not a copy: the session's teamList, or
            // the fresh empty list for role "R4000".
            dbList = team_ids;
        }
        return dbList;
    }

    /**
     * @Description 处理团队过滤条件v2
     */
    public List<String> processTeamConditionV2(List<String> team_ids, JSONArray filter) {
        // 接口传参过来的teams条件
        JSONArray teams = new JSONArray();
        // 页面选点的是否需要查询子团队
        String is_contains_child = "";
        // Same filter parsing and expansion as processTeamCondition, but the default scope is the
        // caller's team_ids instead of session data.
        for (int i = 0; i < filter.size(); i++) {
            JSONObject screen_obj = filter.getJSONObject(i);
            if (screen_obj.containsKey("screen_key") && "team_id".equals(screen_obj.getString("screen_key"))) {
                String screen_team_id = screen_obj.getString("screen_value");
                if (StringUtils.isNotNull(screen_team_id)) {
                    if (screen_team_id.startsWith("[")) {
                        teams = JSONArray.parseArray(screen_team_id);
                    } else {
                        teams.add(screen_team_id);
                    }
                }
            }
            //是否需要查询子团队
            if (screen_obj.containsKey("screen_key") && screen_obj.getString("screen_key").equals("is_contains_child")) {
                is_contains_child = screen_obj.getString("screen_value");
            }
        }
        List<String> dbList = new ArrayList<String>();// 最终查询的团队信息
        for (int i = 0; i < teams.size(); i++) {
            String team_id = teams.getString(i);
            dbList.add(team_id);
            if (team_id.equals("")) {// 不传团队的时候查询最大团队
                dbList.clear();
                break;
            }

        }
        if (is_contains_child.equals("Y")) {// 需要查询子团队
            List<String> team_childs = new ArrayList<String>();
            if (dbList.size() == 0) {
                for (int i = 0; i < team_ids.size(); i++) {
                    String team_id = team_ids.get(i).toString();
                    team_childs.addAll(getChildTeams(team_id, "Y", "Y"));
                }
            } else {
                for (int i = 0; i < teams.size(); i++) {
                    String team_id = teams.getString(i);
                    team_childs.addAll(getChildTeams(team_id, "Y", "Y"));
                }
            }

            for (int i = 0; i < team_childs.size(); i++) {
                if (!dbList.contains(team_childs.get(i))) {
                    dbList.add(team_childs.get(i));
                }
            }
        } else if (dbList.size() == 0) {// 不查询子团队 并且查询团队为最大团队 重置团队信息
            // Falls back to the caller's own team_ids instance, not a copy.
            dbList = team_ids;
        }
        return dbList;
    }

    /**
     * @Description 获取团队父级团队并包含本身
     */
    public BasicDBList getParentTeamIds(BasicDBList dbList) {
        // Each input id is added first, followed by its ancestors, with one service call per id.
        // Ancestors already collected are skipped, but the input id itself is added without that
        // check.
        BasicDBList p_ids = new BasicDBList();
        for (int i = 0; i < dbList.size(); i++) {
            p_ids.add(dbList.get(i));
            JSONObject param = new JSONObject();
            param.put("team_id", dbList.get(i));
            JSONArray parent_ids = teamAgent.getData(param, "/team/getTeamParentIdArray").getJSONArray("list");/*team*/
            for (int j = 0; j < parent_ids.size(); j++) {
                if (!p_ids.contains(parent_ids.getString(j))) {
                    p_ids.add(parent_ids.getString(j));
                }
            }
        }
        return p_ids;
    }

    /**
     * @Description 获取企业团队
     */
    public List<String> getCorpTeams(String corp_code,String is_corp){
        // Only active def_team documents of corp_code are matched; when is_corp is "Y", documents
        // must also carry is_corp "Y".
        BasicDBObject query_t = new BasicDBObject();
        query_t.put("corp_code", corp_code);
        query_t.put("is_active", "Y");
        if (StringUtils.isNotNull(is_corp) && "Y".equals(is_corp)){
            query_t.put("is_corp", "Y");
        }
        DBCursor cursor_t = mongoTemplate.getCollection("def_team").find(query_t);
        List<String> dbList = new ArrayList<>();
        while (cursor_t.hasNext()){
            String team_id = cursor_t.next().get("_id").toString();
            // Ids keep cursor order with duplicates removed, and the cursor is read to the end.
            if (!dbList.contains(team_id)){
                dbList.add(team_id);
            }
        }
        return dbList;

    }

}
