package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Appointment of a vip to visit a store
 */
@Data
@Document(collection = "def_visit_records")
public class VisitRecords {
    /**
     * Stored as _id; callers find it under "id".
     */
    String id;
    String vip_id;
    String store_id;
    String visit_time; // "start~end"
    String start_time;
    String end_time;
    String is_active;
    String created_date;
    String modified_date;
}
