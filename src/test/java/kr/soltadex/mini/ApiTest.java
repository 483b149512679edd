package kr.soltadex.mini;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.client.RestTemplate;

/**
 * The whole program on a random port, against the stand-ins that stubs/start.sh starts: requests
 * go over HTTP as a client sends them, sessions come from the sign-in stand-in.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTest {
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected MongoTemplate mongoTemplate;

    /** A signed-in session of the sign-in stand-in: the cookie to send. */
    protected String session(String user_id, String corp_code, String role, String... teams) {
        JSONObject body = new JSONObject();
        body.put("user_id", user_id);
        body.put("corp_code", corp_code);
        body.put("role", role);
        body.put("teamList", Arrays.asList(teams));
        body.put("open_id", "open_" + user_id);
        String answer = new RestTemplate().postForObject("http://127.0.0.1:18093/", body.toJSONString(), String.class);
        return JSON.parseObject(answer).getString("cookie");
    }

    /** POSTs {"id": ..., "data": data} to the path and reads the DataResponse. */
    protected JSONObject post(String path, String cookie, JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("id", "test");
        body.put("data", data);
        return postBody(path, cookie, body);
    }

    protected JSONObject postBody(String path, String cookie, JSONObject body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        if (cookie != null) {
            headers.add(HttpHeaders.COOKIE, cookie);
        }
        String answer = rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body.toJSONString(), headers), String.class).getBody();
        return JSON.parseObject(answer);
    }

    protected static JSONObject json(Object... keyValues) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }
}
