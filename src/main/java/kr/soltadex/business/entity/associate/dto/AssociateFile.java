/*
 * Flat row of the partner export: every column is a String, and unlike Associate it has no storage
 * mapping.
 */
package kr.soltadex.business.entity.associate.dto;

import lombok.Data;

/**
 * One row of the partner export
 */
@Data
public class AssociateFile {
    String head_img;
    String name;
    String phone;
    String nick_name;
    String dept_name;
    String group_name;
    String share_open_id;
    String share_name;
    String inviter_user_phone;
    String total_deal_client;
    String total_invite_client;
    String total_income;
    String join_date;
    String is_active;
    String is_bing;
}
