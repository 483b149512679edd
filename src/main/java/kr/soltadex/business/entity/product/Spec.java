package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product spec (colour, size...)
 */
@Data
@Document(collection = "def_spec")
public class Spec {
    @JSONField(name = "_id")
    ObjectId _id;
    String spec_id; // the string form of _id
    String name;
    List<SpecItem> specItemList; // the spec's items, filled when a cart is shown
    String corp_code;
    String creator_id;
}
