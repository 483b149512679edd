package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Store of a company
 */
@Data
@Document(collection = "def_store")
public class Store {
    /**
     * A new store keeps its key also as text in store_id, as the store import does,
     * since stores are looked up by store_id.
     */
    @JSONField(name = "_id")
    ObjectId _id = new ObjectId();
    String store_id = _id.toString();
    String store_code;
    String store_name;
    String province;
    String city;
    String district;
    String address;
    String latLng; // "lat,lng"
    String distance; // distance from the vip, worked out per request
    String telephone;
    String area_id;
    String miniQrCode;
    String status; // A open, B stopped, C closed, D dropped, E not open yet
    String is_active = "Y";
    String corp_code;
    String created_date;
    String creator_id;
    String modified_date;
    String modifier_id;

    /**
     * Callers read the text of a store as JSON.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
