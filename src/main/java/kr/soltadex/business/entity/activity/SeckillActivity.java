/*
 * Maps one flash-sale record of def_seckill_activity: its product, status and active flag.
 */
package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Flash sale of one product
 */
@Data
@Document(collection = "def_seckill_activity")
public class SeckillActivity {
    /**
     * Unlike Activity, no default ObjectId: it stays null until loaded or set.
     */
    @JSONField(name = "_id")
    ObjectId _id;
    String product_id;
    String status; // 1 running
    String is_active;
}
