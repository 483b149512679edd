/*
 * Maps documents of def_vip_point_record; adjust_point is a Double, and coupon_type_id can tie the
 * change to a coupon type.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Change of the points of a vip
 */
@Data
@Document(collection = "def_vip_point_record")
public class VipPointRecord {
    /**
     * A fresh ObjectId is made as each record is built, and fastjson writes it under _id.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String vip_id;
    String type;
    Double adjust_point;
    String coupon_type_id;
    String desc;
    String is_active;
    String created_date;
    String creator_id;
    String modified_date;
    String modifier_id;
}
