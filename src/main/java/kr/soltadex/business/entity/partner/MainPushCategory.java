/*
 * Maps a navigation entry of a home page template in def_main_push_category, pointing at a product
 * category with a link and a picture; Lombok adds a builder and both constructors.
 */
package kr.soltadex.business.entity.partner;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product category pushed in the navigation of a home page template
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "def_main_push_category")
public class MainPushCategory {
    @JSONField(name = "_id")
    ObjectId _id;
    /**
     * Both ids must agree when a record is written; nothing in the class ties them together.
     */
    String mainpush_category_id; // the string form of _id
    String mainpush_category_name;
    String category_id;
    String push_url;
    String pic_url;
    String type;
    String template_id;
    String is_show;
    Integer level;
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
