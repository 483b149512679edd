package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Task that sends coupons to members, now or at send_time
 */
@Data
@Document(collection = "def_send_coupon_task")
public class SendCouponTask {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    JSONArray coupon_type_array; // [{ct_id, count}]
    String target_vip_type; // 1 listed members, 2 member conditions, 3 member filter
    JSONArray target_vip_ids;
    JSONArray target_vip;
    Integer target_vip_count;
    String send_time;
    String reamrk;
    String status; // 0 waiting, 1 sent, 2 failed
    String err_msg;
    String corp_code;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
