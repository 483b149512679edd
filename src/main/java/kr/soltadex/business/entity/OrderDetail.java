/*
 * Maps documents of def_order_detail, with only order_id, pay_status and is_active mapped.
 */
package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Line of an order
 */
@Data
@Document(collection = "def_order_detail")
public class OrderDetail {
    String order_id;
    String pay_status;
    String is_active;
}
