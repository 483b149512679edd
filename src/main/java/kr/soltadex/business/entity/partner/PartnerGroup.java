package kr.soltadex.business.entity.partner;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner group and its commission rates
 */
@Data
@Document(collection = "def_partner_group")
public class PartnerGroup {
    @JSONField(name = "_id")
    ObjectId _id;
    String group_id; // the string form of _id
    String group_name;
    Double first_level_rate;
    Double second_level_rate;
    String default_join_group; // Y: new partners join this group
    String partner_invitation; // Y: its partners may invite others
    String corp_code;
    String is_active;
}
