package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product image settings of the home page modules of a company
 */
@Data
@Document(collection = "def_product_param")
public class ProductParam {
    /**
     * Stored as _id; callers send it back under "id".
     */
    String id;
    String image_ratio; // width:height of the product pictures, e.g. 1:1
    String image_mode; // how a picture fills its box (the mini program image mode), e.g. aspectFill
    String corp_code;
    String is_active;
    String created_date;
    String creator_id;
    String modified_date;
    String modifier_id;
}
