package kr.soltadex.business.entity.partner;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Commission rates of one product for one partner group
 */
@Data
@Document(collection = "def_partner_goods_commission")
public class PartnerGoodsCommission {
    String product_id;
    String partner_group_id;
    Double first_level_rate;
    Double second_level_rate;
}
