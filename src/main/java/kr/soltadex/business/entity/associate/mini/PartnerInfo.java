/*
 * Query of the partner home page: a role type plus the user, corporation and open-id values of
 * BaseEntity.
 */
package kr.soltadex.business.entity.associate.mini;

import kr.soltadex.business.entity.associate.common.BaseEntity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner home page query
 */
@Data
@Document(collection = "def_partner_info")
public class PartnerInfo extends BaseEntity {
    String role_type;
}
