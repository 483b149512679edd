package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Coupon held by a member
 */
@Data
@Document(collection = "def_coupon")
public class Coupon {
    /**
     * Serialized as its hex text: callers hand "_id" on as the coupon id.
     */
    @JSONField(name = "_id", serializeUsing = ToStringSerializer.class)
    ObjectId _id;
    String vip_id;
    String coupon_type_id;
    String end_date;
    String status;
    String channel_code;
    String activity_id;
    String corp_code;
    String is_active;

    /**
     * The coupon as JSON text; callers parse it back.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
