/*
 * Loads a user's JSON record, preferring a Redis copy and falling back to the user service, and
 * copies "_id" into "id". It also reports a user's roles in a team, using the team data returned
 * by TeamUtils.getTeam.
 */
package kr.soltadex.mini.service.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * @ClassName: UserUtils
 * 
 * @Description 用户工具类
 */

@Component
public class UserUtils {


    private static final Logger log = LoggerFactory.getLogger(UserUtils.class);

    @Autowired
    RedisClient redisClient;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    TeamUtils teamUtils;

    @Autowired
    UserAgent user_agent;

    /**
     * @Description 获取用户信息
     */
    public JSONObject getUser(String user_id) {
        JSONObject user_jo = new JSONObject();
        // A missing id returns an empty object without touching Redis or the service.
        if (StringUtils.isNull(user_id)) {
            return user_jo;
        }
        String redis_user = "user_" + user_id;
        if (redisClient.exists(redis_user)) {
            String user_str = redisClient.getValueOps().getValueString(redis_user);
            if (StringUtils.isNotNull(user_str)) {
                try {
                    // The cached text is CSV-unescaped and then JavaScript-unescaped before
                    // parsing, in that order. A parse failure is only logged, and the service
                    // lookup below takes over.
                    user_str = StringEscapeUtils.unescapeCsv(user_str); // 解决将字符串转JSONObject格式错误的问题
                    user_str = StringEscapeUtils.unescapeJavaScript(user_str); // 解决将字符串转JSONObject格式错误的问题
                    user_jo = JSONObject.parseObject(user_str);
                } catch (Exception e) {
                    log.error("redis user:" + user_id + " string to jsonobject error:" + e.getLocalizedMessage(),
                            e);
                }
            }
        }
        // A failed parse and an empty cached object both send the lookup to the service. The
        // service result is not written back to Redis.
        if (user_jo == null || user_jo.isEmpty()) {
            JSONObject user_param = new JSONObject();
            user_param.put("user_id", user_id);
            try {
                user_jo = user_agent.getData(user_param, "/user/info");
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
                // On a service error the method returns whatever user_jo held before the call,
                // such as an empty object or a null parse result, without adding "id".
                return user_jo;
            }
            if (user_jo != null && !user_jo.isEmpty()) {
                // The record sits under "user"; if that key is absent, the result becomes null.
                user_jo = user_jo.getJSONObject("user");
            }
        }
        // The null check is needed because both the service call and the unwrap can leave no
        // object.
        if (user_jo != null && user_jo.containsKey("_id")) {
            user_jo.put("id", user_jo.getString("_id"));
        }
        return user_jo;
    }

    /**
     * @Description 获取用户在团队中是否为负责人、管理员、素材管理员、成员
     */
    public JSONObject getUserAuthority(JSONObject param) {
        JSONObject authority = new JSONObject();

        String user_id = param.getString("user_id");

        // A missing user id or team id throws CommonException with code "-1" before any lookup.
        if (StringUtils.isNull(user_id)) {
            log.error("not login");
            throw new CommonException("-1", "必须先登陆");
        }

        String team_id = param.getString("team_id");

        if (StringUtils.isNull(team_id)) {
            log.error("team id can not be null");
            throw new CommonException("-1", "请先选择要获取权限的团队");
        }

        String is_admin = "N";
        String is_member = "N";
        String is_material_admin = "N";
        String is_leader = "N";

        JSONObject team = teamUtils.getTeam(team_id);
        // An unknown team or a failed team lookup is only logged, so all four flags come back "N".
        if (team == null) {
            log.error("not find team by id:" + team_id);
        } else {
            is_leader = user_id.equals(team.getString("leader")) ? "Y" : "N";
            // admin
            JSONArray admins = team.getJSONArray("admins");
            // Each flag stays "N" when its list is absent or empty. Otherwise it is "Y" only if
            // the list contains user_id as an element.
            if (admins != null && !admins.isEmpty()) {
                is_admin = admins.contains(user_id) ? "Y" : "N";
            }
            JSONArray materials = team.getJSONArray("material_admins");
            if (materials != null && !materials.isEmpty()) {
                is_material_admin = materials.contains(user_id) ? "Y" : "N";
            }
            // member
            JSONArray members = team.getJSONArray("members");
            if (members != null && !members.isEmpty()) {
                is_member = members.contains(user_id) ? "Y" : "N";
            }
        }

        authority.put("is_leader", is_leader);
        authority.put("is_admin", is_admin);
        authority.put("is_member", is_member);
        authority.put("is_material_admin", is_material_admin);

        return authority;
    }

}
