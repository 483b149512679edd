package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Value of a product spec (red, XL...)
 */
@Data
@Document(collection = "def_spec_item")
public class SpecItem {
    @JSONField(name = "_id")
    ObjectId _id;
    String spec_item_id; // the string form of _id
    String spec_id;
    String name;
    String code;
    String corp_code;
    String creator_id;
    String is_active;
}
