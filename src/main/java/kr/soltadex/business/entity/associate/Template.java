package kr.soltadex.business.entity.associate;

import kr.soltadex.business.entity.associate.common.BaseEntity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Invitation card template of the partners. Not the home page template, whose records live in
 * "def_template".
 */
@Data
@Document(collection = "def_associate_template")
public class Template extends BaseEntity {
    String role_type;
    String template_code;
    String template_name;
    String is_active;
    String created_date;
}
