package kr.soltadex.business.entity.vip;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Member grade
 */
@Data
@Document(collection = "def_vip_grade")
public class VipGrade {
    String id;
    String is_default; // Y: the grade new members get
}
