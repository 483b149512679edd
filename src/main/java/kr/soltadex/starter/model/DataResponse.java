/*
 * Chainable answer bean; the Lombok setters return this, so fields are set in one expression.
 */
package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
     * Turns the bean into a fastjson JSONObject through its getters.
     */
    public JSONObject toJSONObject() {
        return (JSONObject) JSON.toJSON(this);
    }
}
