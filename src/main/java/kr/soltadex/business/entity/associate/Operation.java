/*
 * Maps an invitation card of def_operation, naming its template by code and name for a role type,
 * with session values inherited from BaseEntity.
 */
package kr.soltadex.business.entity.associate;

import kr.soltadex.business.entity.associate.common.BaseEntity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner invitation card
 */
@Data
@Document(collection = "def_operation")
public class Operation extends BaseEntity {
    String role_type;
    String template_code;
    String template_name;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
