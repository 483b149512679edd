package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Other settings of a home page template (the provinces it serves)
 */
@Data
@Document(collection = "def_other")
public class Other {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String template_id;
    JSONArray provinces;
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
}
