package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Mini program code record, found by its code_id
 */
@Data
@Document(collection = "log_mp_code")
public class LogMpCode {
    JSONObject param; // scene parameters of the code
    String is_read;
}
