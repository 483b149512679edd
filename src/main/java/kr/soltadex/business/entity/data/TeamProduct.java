package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Product as a team sells it
 */
@Data
@Document(collection = "def_team_product")
public class TeamProduct {
    String team_id;
    String product_id;
    String product_no;
    Double product_price;
    JSONArray category_id;
    String status; // 1 on sale in the team
    String corp_code;
}
