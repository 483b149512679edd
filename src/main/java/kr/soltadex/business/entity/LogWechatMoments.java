/*
 * Maps documents of log_wechat_moments; Lombok's @Data generates the accessors.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.entity.data.Material;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Publishing of a material to wechat moments
 */
@Data
@Document(collection = "log_wechat_moments")
public class LogWechatMoments {
    String creator;
    String user_id;
    String created_time;
    String material_id;
    String material_type;
    /**
     * The material itself is embedded in the log document, next to its material_id and
     * material_type.
     */
    Material material;
    String status; // SUCCESS or FAILED
    String fail_reason;
    JSONObject content;
}
