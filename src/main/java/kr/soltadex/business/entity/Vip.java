package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Vip (customer) of a company
 */
@Data
@Document(collection = "def_vip")
public class Vip {
    /**
     * Vips are looked up by vip_id: a new vip keeps its key also as text in vip_id.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String vip_id = _id.toString();
    String vip_name;
    String vip_phone;
    String vip_sex;
    String birthday;
    String nick_name;
    String bing_nick_name;
    String remark_name;
    String head_img;
    String card_id;
    Double points;
    String vip_grade_id;
    String corp_code;
    String store_code;
    String team_id;
    String user_id; // bound shopping guide
    String chat_user_id;
    String u_uin;
    String mini_appid;
    String mini_openid;
    JSONArray open_id;
    String unionid;
    String is_group_vip;
    String is_friends;
    String is_active;
    String created_date;
    String modified_date;
    String modifier_id;
}
