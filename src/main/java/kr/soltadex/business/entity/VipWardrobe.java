package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Picture in the wardrobe of a vip
 */
@Data
@Document(collection = "def_vip_wardrobe")
public class VipWardrobe {
    /**
     * Stored as _id; callers hand it out and find it under "id".
     */
    String id;
    String vip_id;
    String type; // "product" for a product picture
    String product_id;
    String image_url;
    String is_active;
    String created_date;
    String creator_id;
    String modified_date;
    String modifier_id;
}
