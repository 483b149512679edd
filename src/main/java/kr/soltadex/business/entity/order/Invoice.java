package kr.soltadex.business.entity.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Invoice that a member asks for an order
 */
@Data
@Document(collection = "def_invoice")
public class Invoice {
    @JSONField(name = "_id")
    ObjectId _id;
    String order_id;
    String type; // 0 company, 1 person
    String title;
    String taxNumber;
    String isActive;
    String createdDate;
    String modifiedDate;
    String creatorId;
    String modifierId;

    /**
     * The invoice as JSON text; callers parse it back.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
