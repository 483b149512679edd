/*
 * Mongo document for the log_output collection describing one logged request and its outcome;
 * Lombok supplies accessors and constructors, and the no-argument constructor keeps the defaults
 * of a fresh ObjectId, is_active "Y" and status "0".
 */
package kr.soltadex.mini.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Output log record
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "log_output")
public class LogOutput {
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String is_active ="Y";
    String created_date;
    String modified_date;
    String user_id;  //User id
    String function_id;     //Function id
    String source; // Request source
    String url;
    String status = "0"; // Response status
    String fail_reason; // Failure reason
}
