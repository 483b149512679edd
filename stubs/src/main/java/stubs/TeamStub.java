package stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static stubs.DataStub.col;
import static stubs.DataStub.json;
import static stubs.DataStub.now;
import static stubs.DataStub.one;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * Stand-in for the team service (port 18101): the routes that the program calls. Teams are read
 * from and written to the program's collections: def_team (leader, members, admins,
 * material_admins), def_team_member (one record a member of a team, with its grade_id),
 * def_team_child (from_team_id is a child of to_team_id); applications to join a team are kept in
 * log_team_member, applications of a child team in log_team_child (status 0 waiting, 1 accepted,
 * 2 refused).
 */
public class TeamStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/team/queryTeamByIdWithNothing", (data, req) -> one("message", json(team(data.getString("team_id")))));
        routes.put("/team/queryTeamsById", (data, req) -> {
            JSONArray list = new JSONArray();
            for (Object id : data.getJSONArray("ids") == null ? new JSONArray() : data.getJSONArray("ids")) {
                Document team = ObjectId.isValid(String.valueOf(id)) ? col("def_team").find(eq("_id", new ObjectId(id.toString()))).first() : null;
                if (team != null) {
                    list.add(json(team));
                }
            }
            return one("list", list);
        });
        routes.put("/team/getChildTeams", (data, req) -> {
            String teamId = data.getString("team_id");
            List<String> list = new ArrayList<>();
            if ("Y".equals(data.getString("is_contains_self"))) {
                list.add(teamId);
            }
            List<String> level = List.of(teamId);
            while (!level.isEmpty()) {
                List<String> next = new ArrayList<>();
                for (Document child : col("def_team_child").find(and(in("to_team_id", level), eq("is_active", "Y")))) {
                    String id = child.getString("from_team_id");
                    if (!list.contains(id) && !id.equals(teamId)) {
                        list.add(id);
                        next.add(id);
                    }
                }
                level = "Y".equals(data.getString("is_all_child")) ? next : List.of();
            }
            return one("list", list);
        });
        routes.put("/team/getTeamParentIdArray", (data, req) -> {
            List<String> list = new ArrayList<>();
            Document up = col("def_team_child").find(and(eq("from_team_id", data.getString("team_id")), eq("is_active", "Y"))).first();
            while (up != null && !list.contains(up.getString("to_team_id"))) {
                list.add(up.getString("to_team_id"));
                up = col("def_team_child").find(and(eq("from_team_id", up.getString("to_team_id")), eq("is_active", "Y"))).first();
            }
            return one("list", list);
        });
        routes.put("/team/getTeamMemberGrade", (data, req) -> {
            Document member = col("def_team_member").find(and(eq("team_id", data.getString("team_id")), eq("user_id", data.getString("user_id")), eq("is_active", "Y"))).first();
            return one("grade_id", member == null || member.get("grade_id") == null ? "" : member.get("grade_id").toString());
        });
        routes.put("/team/create", (data, req) -> {
            String userId = data.getString("user_id");
            Document user = col("def_user").find(eq("user_id", userId)).first();
            ObjectId id = new ObjectId();
            col("def_team").insertOne(new Document("_id", id).append("name", data.getString("name")).append("leader", userId)
                    .append("team_type_id", data.getString("team_type_id")).append("store_id", data.getString("store_id"))
                    .append("license_id", data.getString("license_id")).append("corp_code", user == null ? null : user.getString("corp_code"))
                    .append("members", new ArrayList<>(List.of(userId))).append("admins", new ArrayList<>()).append("material_admins", new ArrayList<>())
                    .append("child_teams", new ArrayList<>()).append("is_active", "Y").append("creator_id", userId).append("modifier_id", userId)
                    .append("created_date", now()).append("modified_date", now()));
            join(id.toHexString(), userId);
            return one("id", id.toHexString());
        });
        routes.put("/team/membersApply", (data, req) -> {
            String teamId = data.getString("team_id"), userId = data.getString("user_id");
            if (team(teamId) == null) {
                throw new SiblingStub.Refused("no team " + teamId);
            }
            ObjectId id = new ObjectId();
            col("log_team_member").insertOne(new Document("_id", id).append("team_id", teamId).append("user_id", userId)
                    .append("type", data.getString("type")).append("explain", data.getString("explain")).append("status", "0").append("created_date", now()));
            return one("id", id.toHexString());
        });
        routes.put("/team/acceptMemberApply", (data, req) -> {
            Document apply = ObjectId.isValid(String.valueOf(data.getString("id")))
                    ? col("log_team_member").find(eq("_id", new ObjectId(data.getString("id")))).first() : null;
            if (apply == null) {
                throw new SiblingStub.Refused("no application " + data.getString("id"));
            }
            answer(apply, true);
            return json(col("log_team_member").find(eq("_id", apply.get("_id"))).first());
        });
        routes.put("/team/acceptMemberAllApply", (data, req) -> {
            List<String> teams = new ArrayList<>();
            for (Document t : col("def_team").find(eq("leader", data.getString("user_id")))) {
                teams.add(t.getObjectId("_id").toHexString());
            }
            Bson which = and(in("team_id", teams), eq("status", "0"));
            if (!"Y".equals(data.getString("is_all"))) {
                List<ObjectId> ids = new ArrayList<>();
                data.getJSONArray("ids").forEach(id -> ids.add(new ObjectId(id.toString())));
                which = and(which, in("_id", ids));
            }
            int count = 0;
            for (Document apply : col("log_team_member").find(which)) {
                answer(apply, "Y".equals(data.getString("apply")));
                count++;
            }
            return one("count", count);
        });
        routes.put("/team/deleteTeamMember", (data, req) -> {
            String teamId = data.getString("team_id");
            List<String> members = members(data);
            col("def_team").updateOne(eq("_id", new ObjectId(teamId)), Updates.combine(Updates.pullAll("members", members),
                    Updates.pullAll("admins", members), Updates.pullAll("material_admins", members)));
            long count = col("def_team_member").updateMany(and(eq("team_id", teamId), in("user_id", members)),
                    Updates.combine(Updates.set("is_active", "N"), Updates.set("modified_date", now()))).getModifiedCount();
            return one("count", count);
        });
        routes.put("/team/childTeamApply", (data, req) -> {
            if (team(data.getString("from_team_id")) == null || team(data.getString("to_team_id")) == null) {
                throw new SiblingStub.Refused("no team " + data.getString("from_team_id") + " or " + data.getString("to_team_id"));
            }
            ObjectId id = new ObjectId();
            col("log_team_child").insertOne(new Document("_id", id).append("from_team_id", data.getString("from_team_id"))
                    .append("to_team_id", data.getString("to_team_id")).append("type", data.getString("type"))
                    .append("user_id", data.getString("user_id")).append("status", "0").append("created_date", now()));
            return one("id", id.toHexString());
        });
        return routes;
    }

    static Document team(String id) {
        return id != null && ObjectId.isValid(id) ? col("def_team").find(eq("_id", new ObjectId(id))).first() : null;
    }

    /** The user ids of data.members; an entry may hold several ids joined by commas. */
    static List<String> members(JSONObject data) {
        List<String> members = new ArrayList<>();
        for (Object m : data.getJSONArray("members")) {
            for (String id : m.toString().split(",")) {
                if (!id.isBlank()) {
                    members.add(id.trim());
                }
            }
        }
        return members;
    }

    /** Accepts (the user joins the team) or refuses an application to join a team. */
    static void answer(Document apply, boolean accept) {
        col("log_team_member").updateOne(eq("_id", apply.get("_id")),
                Updates.combine(Updates.set("status", accept ? "1" : "2"), Updates.set("modified_date", now())));
        if (accept) {
            join(apply.getString("team_id"), apply.getString("user_id"));
        }
    }

    static void join(String teamId, String userId) {
        col("def_team").updateOne(eq("_id", new ObjectId(teamId)), Updates.addToSet("members", userId));
        col("def_team_member").updateOne(and(eq("team_id", teamId), eq("user_id", userId)),
                Updates.combine(Updates.set("is_active", "Y"), Updates.set("modified_date", now()), Updates.setOnInsert("created_date", now())),
                new UpdateOptions().upsert(true));
    }
}
