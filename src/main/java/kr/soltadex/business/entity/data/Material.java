package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSONArray;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Material (article, picture, text) that staff share
 */
@Data
@Document(collection = "def_material")
public class Material {
    String material_id;
    String material_name;
    String material_type; // 1 text, 2 pictures, 5 article
    String material_content;
    String material_des;
    String article_url;
    JSONArray image_url; // [{image_url, redirect_uri}]
    JSONArray media; // uploaded picture urls
}
