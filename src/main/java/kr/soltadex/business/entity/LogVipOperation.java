/*
 * Maps documents of log_vip_operation, one per logged action; every field is text except param.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Operation log of a vip in the mini program
 */
@Data
@Document(collection = "log_vip_operation")
public class LogVipOperation {
    String user_id;
    String vip_id;
    String vip_name;
    String head_image;
    String open_id;
    String function_type;
    String function;
    String action;
    String operate_time;
    String ids;
    String src;
    String share_user_id;
    String share_vip_id;
    /**
     * Extra details of the action; fastjson's JSONObject is a Map, so it is stored as a nested
     * document.
     */
    JSONObject param;
    String creator;
    String created_time;
    String desc;
}
