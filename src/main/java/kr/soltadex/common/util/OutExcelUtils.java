package kr.soltadex.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import kr.soltadex.starter.util.oss.OssClient;

/**
 * Exports rows as an .xls workbook (jxl) kept in the object store. Its callers call it statically;
 * the store and its address are handed in by Spring when the bean is made.
 */
@Component
public class OutExcelUtils {
    private static OssClient ossClient;
    private static String OSS_DOMAIN;

    @Autowired
    public void setOssClient(OssClient client) {
        ossClient = client;
    }

    @Value("${oss.oss_domain}")
    public void setOssDomain(String ossDomain) {
        OSS_DOMAIN = ossDomain;
    }

    /**
     * One sheet named name: a title row with the map's labels, then one row per element of
     * resultArr with the values of the map's keys, in the map's order (resultData is the same rows
     * as text and is not read). Stored as exports/name/name_time_rand.xls; returns its address.
     */
    public static String OutExecl(String resultData, JSONArray resultArr, Map<String, String> map, String name) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(os);
        WritableSheet sheet = workbook.createSheet(name, 0);
        int c = 0;
        for (String label : map.values()) {
            sheet.addCell(new Label(c++, 0, label));
        }
        for (int r = 0; r < resultArr.size(); r++) {
            JSONObject row = resultArr.getJSONObject(r);
            c = 0;
            for (String key : map.keySet()) {
                Object value = row.get(key);
                if (value instanceof Number) {
                    sheet.addCell(new jxl.write.Number(c, r + 1, ((Number) value).doubleValue()));
                } else {
                    sheet.addCell(new Label(c, r + 1, value == null ? "" : value.toString()));
                }
                c++;
            }
        }
        workbook.write();
        workbook.close();

        String file_name = name + "_" + TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATETIME_FORMAT_DATE_NO)
                + "_" + RandomStringUtils.randomAlphanumeric(5).toUpperCase() + ".xls";
        String dir = "exports/" + name + "/";
        ossClient.passFileStrem(file_name, dir, new ByteArrayInputStream(os.toByteArray()));
        return OSS_DOMAIN + "/" + dir + file_name;
    }
}
