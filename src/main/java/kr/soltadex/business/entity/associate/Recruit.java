/*
 * Maps a recruiting poster of def_recruit by role type; it holds only audit fields here, with
 * session values inherited from BaseEntity.
 */
package kr.soltadex.business.entity.associate;

import kr.soltadex.business.entity.associate.common.BaseEntity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner recruiting poster
 */
@Data
@Document(collection = "def_recruit")
public class Recruit extends BaseEntity {
    String role_type;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
