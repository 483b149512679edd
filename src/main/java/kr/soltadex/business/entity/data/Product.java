package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product
 */
@Data
@Document(collection = "def_product")
public class Product {
    /**
     * _id and product_id share one ObjectId: other records refer to the product by the string form.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String product_id = _id.toString();
    String product_no;
    String product_name;
    String first_image_url;
    JSONArray product_image_url; // [{image_url}]
    Double product_price;
    Double original_price;
    JSONArray category_id;
    JSONArray spec_list;
    JSONArray partner_group_id;
    String partner_commission_rate; // default or custom
    Integer on_sale; // 0 not yet, 1 on sale, 3 off sale
    Integer qty;
    String is_group;
    String corp_code;
    String is_active = "Y";
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
