package kr.soltadex.business.entity.miniProgram;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Advert of the mini program: start page or pop-up
 */
@Data
@Document(collection = "def_advert")
public class Advert {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String position; // 1 start page, 2 pop-up
    String resource_url;
    String template_id;
    JSONArray coupons; // [{ct_id, count}] given with the pop-up
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
