package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Coupon that members buy with points
 */
@Data
@Document(collection = "def_coupon_point")
public class CouponPoint {
    @JSONField(name = "_id")
    ObjectId _id;
    String coupon_type_id;
    Double points; // points one coupon costs
    Integer num; // coupons left
    Integer useNum; // coupons one member may take
    String begin_date;
    String end_date;
    String show_miniapp;
    String corp_code;
    String is_active;
}
