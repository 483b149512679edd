package kr.soltadex.business.entity.weixinpay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Payment account of a team
 */
@Data
@Document(collection = "def_payment_account")
public class PaymentAccount {
    @JSONField(name = "_id", serializeUsing = ToStringSerializer.class)
    ObjectId _id;
    String team_id;
    String type; // team
    String is_default; // Y: the team's default account
    String name;
    String mch_id; // merchant id
    String key;
    String file_url; // certificate, as luploadCertificate answers it
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;

    /**
     * The account as JSON text, as it is kept in Redis.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
