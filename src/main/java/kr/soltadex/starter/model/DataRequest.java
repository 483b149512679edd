package kr.soltadex.starter.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.annotation.JsonSetter;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.util.StreamUtils;

/**
 * Request body of every handler: {"id": ..., "data": {...}}.
 */
@Data
@Accessors(chain = true)
public class DataRequest {
    String id;
    JSONObject data;
    String sign;
    String access_key;
    String login_user_id;
    String login_corp_code;

    /** A body read by Spring's Jackson (@RequestBody): nested objects and lists become fastjson's, as the code reads them. */
    @JsonSetter("data")
    void setJacksonData(Map<String, Object> data) {
        this.data = (JSONObject) JSON.toJSON(data);
    }

    /**
     * Reads the JSON body of the request; an empty body gives an empty request. The signed-in
     * user_id and corp_code of the session stand in for login_user_id and login_corp_code. The body
     * is read once a request: a service that hands the request on to another reads the same one.
     * Numbers with a fraction are read as Double, as Jackson reads them for @RequestBody.
     */
    public static DataRequest getRequestPayload(HttpServletRequest request) {
        DataRequest read = (DataRequest) request.getAttribute(DataRequest.class.getName());
        if (read != null) {
            return read;
        }
        try {
            String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
            DataRequest dataRequest = body.trim().isEmpty() ? null : JSON.parseObject(body, DataRequest.class, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask());
            if (dataRequest == null) {
                dataRequest = new DataRequest();
            }
            if (dataRequest.getData() == null) {
                dataRequest.setData(new JSONObject());
            }
            HttpSession session = request.getSession(false);
            if (session != null && dataRequest.getLogin_user_id() == null) {
                dataRequest.setLogin_user_id((String) session.getAttribute("user_id"));
                dataRequest.setLogin_corp_code((String) session.getAttribute("corp_code"));
            }
            request.setAttribute(DataRequest.class.getName(), dataRequest);
            return dataRequest;
        } catch (IOException e) {
            throw new IllegalStateException("request body can not be read", e);
        }
    }
}
