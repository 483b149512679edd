package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Verification code sent to a phone
 */
@Data
@Document(collection = "def_captcha")
public class Captcha {
    String phone;
    String valid_code;
    String time; // sending time, yyyy-MM-dd HH:mm:ss
}
