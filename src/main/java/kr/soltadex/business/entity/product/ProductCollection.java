/*
 * Maps a member's favourite product in def_product_collection, keyed by the member's mini program
 * open id and the product id.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A member's favourite product
 */
@Data
@Document(collection = "def_product_collection")
public class ProductCollection {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String mini_openid;
    String product_id;
    String created_date;
}
