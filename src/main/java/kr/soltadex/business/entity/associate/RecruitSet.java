package kr.soltadex.business.entity.associate;

import kr.soltadex.business.entity.associate.common.BaseEntity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner recruiting switches
 */
@Data
@Document(collection = "def_recruit_set")
public class RecruitSet extends BaseEntity {
    String role_type;
    String associate_recruit_status; // "N": partners can't be recruited
    String invitation_reward_status; // "N": no reward for invitations
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
