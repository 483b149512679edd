package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Application of a user to join a team
 */
@Data
@Document(collection = "def_apply_team")
public class ApplyTeam {
    String leader_user_id;
    String apply_user_id;
    String log_team_member_id;
    String phone;
    Integer status; // 1 passed, 2 rejected
    String reason;
    String created_date;
    String modified_date;
}
