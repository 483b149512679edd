package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
    String product_short_name;
    String product_type; // 1 shown in the shop search
    String brand_name;
    String graphic_desc;
    String can_mini_show;
    Double product_low_price;
    Double cost_price;
    JSONObject product_label; // {is_new, is_hot}
    String is_presell;
    String presell_date;
    String presell_days;
    String automatic_receive_time;
    String set_type; // 0 by spec, 1 one for all
    JSONArray attribute; // [{name, value}]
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
