/*
 * Maps a home page banner of def_home_banner: a picture, the products it links to, and its place
 * among the banners.
 */
package kr.soltadex.business.entity.miniProgram;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Home page banner
 */
@Data
@Document(collection = "def_home_banner")
public class HomeAdBanner {
    /**
     * A fresh ObjectId for each new banner, so it has an id before it is first saved.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String img_url;
    JSONArray product_ids;
    String display; // Y shown in the mini program
    Integer level;
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
