package kr.soltadex.business.entity.team;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Team (of a store or of the corporation)
 */
@Data
@Document(collection = "def_team")
public class Team {
    @JSONField(name = "_id")
    ObjectId _id;
    String name;
    String leader; // user_id of the leader
    String store_id;
    JSONArray child_teams; // ids of the child teams
    String is_corp;
    String corp_code;
    String is_active;
    String creator_id;
}
