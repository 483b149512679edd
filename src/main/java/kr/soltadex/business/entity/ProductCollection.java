package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product kept as favourite by a mini program user
 */
@Data
@Document(collection = "def_product_collection")
public class ProductCollection {
    String mini_openid;
    String product_id;
}
