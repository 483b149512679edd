/*
 * Maps documents of def_order; the buyer and the products sit inside the order as nested JSON
 * rather than in separate fields.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Order of a vip
 */
@Data
@Document(collection = "def_order")
public class Order {
    String order_id;
    String order_no;
    String is_active;
    String created_date;
    String modified_date;
    String modifier_id;
    String user_id;
    String open_id;
    String share_open_id;
    String mini_appid;
    JSONObject order_vip;
    JSONArray productList;
    String order_num;
    Double order_amount;
    Double order_amount_pay;
    Double refund_fee;
    String trade_type; // online, offline_1, offline_2, bankroll
    /**
     * Status codes here are strings, so Mongo queries must match "1", not the number 1, which
     * would find nothing.
     */
    String order_status; // 0 not sent, 1 sent, 2 received
    String pay_status; // 0 unpaid, 1 paid, 3 refunded, 4 cancelled
    JSONObject pay_info;
    String pay_date;
    String prepay_id;
    JSONArray logisticsList;
    JSONObject express_info;
    String activity_id;
    String activity_join_record_id;
    String invoice_id;
    /**
     * billing_status and flag are Integer and stay null until set, unlike the string status codes
     * above.
     */
    Integer billing_status;
    Integer flag;
}
