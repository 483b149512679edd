/*
 * Maps a partner record of def_associate, with its department, group, inviter and running totals;
 * the user, corporation and open-id values come from BaseEntity.
 */
package kr.soltadex.business.entity.associate;

import java.util.List;

import kr.soltadex.business.entity.associate.common.BaseEntity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner (associate)
 */
@Data
@Document(collection = "def_associate")
public class Associate extends BaseEntity {
    String id;
    List<String> id_list; // ids of the partners one request changes
    String name;
    String nick_name;
    String head_img;
    String phone;
    String dept_id;
    String dept_name;
    String group_id;
    String group_name;
    String inviter_user_phone;
    String share_name;
    String remark;
    String join_date;
    /**
     * The totals are kept as strings, so sums or numeric sorting need parsing first.
     */
    String total_deal_client;
    String total_invite_client;
    String total_income;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
