package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * After-sale (refund / return / exchange) application of an order
 */
@Data
@Document(collection = "def_apply_refund")
public class ApplyRefund {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String is_active;
    String created_date;
    String creator_id;
    String modified_date;
    String modifier_id;
    String corp_code;
    String user_id;
    String vip_id;
    String order_id;
    String type; // "all" when every product of the order is in the application
    String refund_kind; // 0 refund before delivery, 1 return and refund, 2 exchange
    String status; // 0 waiting, 1 agreed, 2 done, 3 refused, 4 cancelled
    String description;
    Double refund_amount;
    JSONArray refund_product;
    String change_sku_id;
    String refund_logistics_title;
    JSONObject logistics_info;
    JSONObject change_logistics_info;
    String refuse_reason;
}
