package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Activity (group buying, flash sale, presale, member invitation...)
 */
@Data
@Document(collection = "def_activity")
public class Activity {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String activity_theme;
    String activity_type; // group, seckill, presell, inviteMember, retailSendCoupon, appointment
    String activity_status; // 0 not started, 1 running, 2 ended
    String start_time;
    String end_time;
    String rest_start_time; // presale: balance payment opens
    String rest_end_time;
    String effective_duration; // group: hours a group stays open
    Integer people_limit; // group: members a group needs
    String pre_heat_image;
    JSONArray products; // [{product_id, ...}]
    JSONArray team_array; // [{t_id, is_send_child}]
    JSONArray store_array; // store ids
    String can_mini_show;
    String corp_code;
    String is_active = "Y";
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;

    /**
     * The activity as JSON text; callers parse it back.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
