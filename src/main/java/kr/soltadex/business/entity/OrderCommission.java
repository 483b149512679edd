/*
 * Maps documents of def_order_commission, each tying a product and sku of an order to three sharer
 * open ids and two commission amounts.
 */
package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner commission of one product of an order
 */
@Data
@Document(collection = "def_order_commission")
public class OrderCommission {
    String order_id;
    String product_id;
    String sku_id;
    String share_open_id; // partner who made the sale
    String share_first_open_id;
    String share_second_open_id;
    Double product_amount;
    Double first_commission;
    Double second_commission;
    /**
     * Like the order's codes, these states are strings, so queries must compare with string
     * values.
     */
    String pay_status;
    String pay_date;
    String receipt_time;
    String status;
    String refund_id;
    String refund_kind;
    String refund_good_status;
    String created_date;
}
