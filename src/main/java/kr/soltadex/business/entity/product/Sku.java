/*
 * Maps one SKU of def_sku: the product it belongs to, the spec items that pick it out, its prices
 * and its stock.
 */
package kr.soltadex.business.entity.product;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * SKU of a product
 */
@Data
@Document(collection = "def_sku")
public class Sku {
    @JSONField(name = "_id")
    ObjectId _id;
    String product_id;
    String code;
    JSONArray spec_array; // [{spec_id, spec_item_id}]
    Double price;
    Double original_price;
    Integer stock;
    String is_active;
}
