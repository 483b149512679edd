package kr.soltadex.business.entity.product;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stock movement of a SKU: manual setting or order
 */
@Data
@Document(collection = "def_product_stock")
public class ProductStock {
    String product_id;
    String sku_id;
    String order_no;
    String type; // manualSet, order
    Integer stock_num; // orders hold negative numbers
    String pay_status;
    String corp_code;
    String is_active;
}
