package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One group (or presale) that buyers joined in an activity
 */
@Data
@Document(collection = "def_activity_join_record")
public class ActivityJoinRecord {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String activity_id;
    String activity_type;
    String share_user_id;
    String team_id;
    String status; // 0 open, 1 full, -1 expired, lock
    String lock_vipid;
    int people_limit;
    JSONArray buyers; // [{vip_id, order_id, pay_date, is_sponsor}]
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
