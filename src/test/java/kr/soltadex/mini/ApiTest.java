package kr.soltadex.mini;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Assert;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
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

    /** POSTs the bytes as the multipart part "file" under the file name, with the pairs of fields whose value is not null, and reads the answer. */
    protected JSONObject postFile(String path, String cookie, String filename, byte[] content, String... fields) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        });
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.add(fields[i], fields[i + 1]);
            }
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.add(HttpHeaders.COOKIE, cookie);
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(form, headers), String.class));
    }

    /** An .xls workbook whose first sheet holds the head row, then the rows. */
    protected static byte[] xls(String[] head, String[]... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("sheet", 0);
        for (int c = 0; c < head.length; c++) {
            sheet.addCell(new Label(c, 0, head[c]));
        }
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                sheet.addCell(new Label(c, r + 1, rows[r][c]));
            }
        }
        book.write();
        book.close();
        return out.toByteArray();
    }

    /** Stores the fields that are not null as a new document of the collection. */
    protected void insert(String collection, Map<String, Object> fields) {
        BasicDBObject doc = new BasicDBObject();
        fields.forEach((k, v) -> {
            if (v != null) {
                doc.put(k, v);
            }
        });
        mongoTemplate.getCollection(collection).insert(doc);
    }

    /** The first document of the collection whose keys have the values, or null. */
    protected DBObject one(String collection, Object... keyValues) {
        return mongoTemplate.getCollection(collection).findOne(new BasicDBObject(json(keyValues)));
    }

    /** How many documents of the collection match the query. */
    protected long count(String collection, Map<String, Object> query) {
        return mongoTemplate.getCollection(collection).count(new BasicDBObject(query));
    }

    /** The file of the user's latest export once its log_output record is done (status "1"), read as gb18030 text. */
    protected String exportedText(String user_id) throws Exception {
        DBObject log = null;
        for (int i = 0; i < 100 && (log == null || "0".equals(log.get("status"))); i++) {
            Thread.sleep(100);
            log = one("log_output", "user_id", user_id);
        }
        Assert.assertEquals("1", log.get("status"));
        return text(log.get("url").toString());
    }

    /** The file at the url read as gb18030 text (the CSV files the program writes). */
    protected static String text(String url) throws Exception {
        return new String(new RestTemplate().getForObject(url, byte[].class), "gb18030");
    }

    /** The values of the key in each object of the list. */
    protected static List<String> strings(JSONArray list, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            values.add(list.getJSONObject(i).getString(key));
        }
        return values;
    }

    /** The values sorted, as text. */
    protected static String sorted(List<String> values) {
        values.sort(null);
        return values.toString();
    }
}
