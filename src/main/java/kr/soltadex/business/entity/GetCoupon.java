/*
 * Maps documents of def_get_coupon; Lombok's @Data generates the accessors, and every field, time
 * included, is held as text.
 */
package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Coupon taken by a vip
 */
@Data
@Document(collection = "def_get_coupon")
public class GetCoupon {
    String vip_id;
    String coupon_type_id;
    String time;
    String is_active;
    String created_date;
    String modified_date;
}
