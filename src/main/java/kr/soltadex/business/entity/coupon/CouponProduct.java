package kr.soltadex.business.entity.coupon;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product of an imported coupon product list
 */
@Data
@Document(collection = "def_coupon_product")
public class CouponProduct {
    String product_id;
    String product_no;
    String table_id; // id of the import the product came in
}
