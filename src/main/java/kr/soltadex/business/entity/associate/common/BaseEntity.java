package kr.soltadex.business.entity.associate.common;

import lombok.Data;

/**
 * Session values shared by the partner (associate) entities; DataHelpHandler fills them.
 */
@Data
public class BaseEntity {
    String user_id;
    String corp_code;
    String share_open_id;
    String open_id;
}
