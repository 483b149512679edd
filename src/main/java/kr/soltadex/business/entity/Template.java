package kr.soltadex.business.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Home page template of the mini program
 */
@Data
@Document(collection = "def_template")
public class Template {
    /**
     * The home page parts point at a template by template_id, and callers hand out _id as its id:
     * a new template keeps both the same.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String template_id = _id.toString();
    String name;
    String is_default;
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
}
