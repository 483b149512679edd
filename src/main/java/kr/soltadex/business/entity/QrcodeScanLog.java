/*
 * Maps documents of log_qrcode_scan, one per scan, with the scan's extra data kept as a nested
 * param document.
 */
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Scan of a shared QR code
 */
@Data
@Document(collection = "log_qrcode_scan")
public class QrcodeScanLog {
    String created_time;
    String open_id;
    String app_id;
    String team_id;
    String user_id;
    String type;
    JSONObject param;
}
