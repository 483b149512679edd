/*
 * Maps a partner department of def_dept: its id, name, active flag, audit dates and users.
 */
package kr.soltadex.business.entity.associate;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner department
 */
@Data
@Document(collection = "def_dept")
public class Dept {
    String id;
    String dept_name;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
