package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Answer of every handler.
 */
@Data
@Accessors(chain = true)
public class DataResponse {
    String id;
    String code;
    Status status;
    String msg;
    JSONObject data;

    /**
     * Jackson (the Feign clients' answers) would fill the JSONObject with plain maps and lists,
     * whose toString is no JSON; they are turned into JSONObject and JSONArray here.
     */
    @JsonSetter("data")
    private void readData(Map<String, Object> data) {
        this.data = (JSONObject) JSON.toJSON(data);
    }

    public JSONObject toJSONObject() {
        return (JSONObject) JSON.toJSON(this);
    }
}
