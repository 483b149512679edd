package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Wish of a vip to buy a product that is not on sale
 */
@Data
@Document(collection = "def_want_book")
public class WantBook {
    String vip_id;
    String vip_name;
    String vip_phone;
    String product_id;
    String product_name;
    String product_no;
    String sku_id;
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
}
