/*
 * Maps documents of def_user; user_id and store_id are text fields kept apart from the ObjectId
 * key.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Staff user (shopping guide, store contact)
 */
@Data
@Document(collection = "def_user")
public class User {
    /**
     * Each new User object gets a fresh ObjectId, which fastjson writes under _id.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String user_id;
    String user_code;
    String user_name;
    String phone;
    String uin;
    String head_img;
    String avatar;
    String store_id;
    String role_type;
    String is_active;
}
