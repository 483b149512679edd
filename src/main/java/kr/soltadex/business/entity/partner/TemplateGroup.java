package kr.soltadex.business.entity.partner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Partner groups that see a home page template
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "def_template_group")
public class TemplateGroup {
    @JSONField(name = "_id")
    ObjectId _id;
    String template_group_id; // the string form of _id
    String template_id;
    JSONArray partner_group_id; // group_id of each partner group
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
