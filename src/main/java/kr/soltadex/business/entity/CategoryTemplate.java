package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Category template and the stores that use it
 */
@Data
@Document(collection = "def_category_template")
public class CategoryTemplate {
    String template_id;
    String corp_code;
    String is_active;
    JSONArray storeId;
}
