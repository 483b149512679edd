/*
 * Maps one row of def_promotion linking a visitor's open id to the sharer's open id, with the
 * partner's name, phone, group and department.
 */
package kr.soltadex.business.entity.associate;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Invitation record: who opened a partner's recruiting poster
 */
@Data
@Document(collection = "def_promotion")
public class Promotion {
    String open_id;
    String share_open_id;
    String associate_name;
    String phone;
    String group_id;
    String group_name;
    String dept_id;
    String dept_name;
    String join_date;
    String is_active;
    String created_date;
    String creator_id;
}
