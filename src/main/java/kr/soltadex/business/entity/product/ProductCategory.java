/*
 * Maps a product category of def_product_category; parent_id and level place it in a category
 * tree.
 */
package kr.soltadex.business.entity.product;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product category
 */
@Data
@Document(collection = "def_product_category")
public class ProductCategory {
    String category_id; // the string form of _id
    String parent_id;
    String name;
    Integer level;
    String corp_code;
    String is_active;
}
