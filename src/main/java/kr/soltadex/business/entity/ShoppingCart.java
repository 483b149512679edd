/*
 * Maps documents of def_shopping_cart, each holding a vip's product sku with its quantity and join
 * price.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Shopping cart line of a vip
 */
@Data
@Document(collection = "def_shopping_cart")
public class ShoppingCart {
    /**
     * A new line gets its ObjectId when it is built, and fastjson writes it under _id.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String vip_id;
    String product_id;
    String sku_id;
    Integer qty;
    Double join_price;
    String created_date;
    String creator_id;
    String modified_date;
    String modifier_id;
}
