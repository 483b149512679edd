package kr.soltadex.mini;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Test-only WeChat Pay that pays: the stand-in in stubs/ always refuses, so a test that needs a
 * refund or transfer to go through points the weixinpay service at this one
 * (weixinpay.ribbon.listOfServers=127.0.0.1:PORT) in a test class named *PaidTest, which runs in
 * a JVM of its own. It answers SUCCESS with the request's data, a payment number and a payment
 * time.
 */
public class PaidWeixinPay {
    public static final int PORT = 18211;
    static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            JSONObject request = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject data = request.getJSONObject("data");
            data.put("payment_no", UUID.randomUUID().toString().replace("-", ""));
            data.put("payment_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            JSONObject answer = new JSONObject();
            answer.put("code", "0");
            answer.put("status", "SUCCESS");
            answer.put("data", data);
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
