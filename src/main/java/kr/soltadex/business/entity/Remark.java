/*
 * Maps documents of def_remark; the images sit in a JSON array and the show, reply and active
 * flags are text.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Remark of a vip on a product
 */
@Data
@Document(collection = "def_remark")
public class Remark {
    /**
     * _id gets a fresh ObjectId as each object is built, and fastjson names it _id too.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String vip_id;
    String product_id;
    String remark;
    JSONArray remark_image_url;
    String is_show;
    String is_reply;
    String is_active;
    String corp_code;
    String created_date;
    String creator_id;
    String modified_date;
    String modifier_id;
}
