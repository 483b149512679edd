/*
 * Maps a recommended product of a home page template in def_sel_well_product, with its display
 * flag and order; Lombok adds a builder and both constructors.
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
 * Recommended ("sel well") product of a home page template
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "def_sel_well_product")
public class SelWellProduct {
    /**
     * No default: _id and sel_well_id stay null until given, by builder or setter.
     */
    @JSONField(name = "_id")
    ObjectId _id;
    String sel_well_id; // the string form of _id
    String product_id;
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
