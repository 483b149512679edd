package kr.soltadex.business.entity;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Company (one mini program each)
 */
@Data
@Document(collection = "def_corp")
public class Corp {
    String corp_code;
    String mini_appid;
    String freight;
    String pay_id; // template id of the paid message
    String delivery_id; // template id of the delivery message
}
