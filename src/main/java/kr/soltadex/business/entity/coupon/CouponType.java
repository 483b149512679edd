package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Kind of coupon
 */
@Data
@Document(collection = "def_coupon_type")
public class CouponType {
    @JSONField(name = "_id")
    ObjectId _id;
    String coupon_type_id;
    String name;
    String use_type; // common, online...
    String corp_code;
    String is_active;

    /**
     * The coupon type as JSON text; callers parse it back.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
