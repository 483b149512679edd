package kr.soltadex.business.entity.data;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A member's favourite or like of a material
 */
@Data
@Document(collection = "def_material_collection")
public class MaterialCollection {
    String mini_openid;
    String material_id;
    String type; // praise, or a favourite
    String source;
    String share_user_id;
    String is_active = "Y";
    String created_date;
}
