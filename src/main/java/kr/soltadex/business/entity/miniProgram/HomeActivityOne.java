package kr.soltadex.business.entity.miniProgram;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

/**
 * One slot of HomeActivity (kept inside it)
 */
@Data
public class HomeActivityOne {
    String type; // 3 products, 4 activity
    JSONArray product_ids;
    JSONArray activity_ids;
}
