package kr.soltadex.business.entity.miniProgram;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Home page floor (ad bar) of a template
 */
@Data
@Document(collection = "def_home_ad_bar")
public class HomeAdBar {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String template_id;
    String name;
    JSONArray list; // [{type: 1 picture | 2 products, product_ids}]
    String display; // Y shown in the mini program
    Integer level;
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
