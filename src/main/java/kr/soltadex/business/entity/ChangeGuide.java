package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Change of the shopping guide bound to a vip
 */
@Data
@Document(collection = "def_change_guide")
public class ChangeGuide {
    String vip_id;
    String guide_id; // former guide
    String change_guide_id; // new guide
    String reason;
    String is_active;
    String created_date;
    String modified_date;
}
