package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sibling services of the platform (team, data, user, ...): one small HTTP server
 * a service, on its own local port, that takes the DataRequest JSON that the Feign clients POST
 * and answers a DataResponse. Each route computes its answer from the request and from the same
 * MongoDB database that the program uses; the routes of a service are in its own class.
 */
public class SiblingStub {
    /** What a route computes from the request's data: the answer's data. */
    public interface Route {
        Object answer(JSONObject data, JSONObject request) throws Exception;
    }

    /** Thrown by a route to answer FAILED with its message. */
    public static class Refused extends RuntimeException {
        public Refused(String msg) {
            super(msg);
        }
    }

    static MongoDatabase db;

    public static MongoDatabase db() {
        if (db == null) {
            db = new MongoClient("127.0.0.1", Integer.getInteger("mongo.port", 27017))
                    .getDatabase(System.getProperty("mongo.database", "mini"));
        }
        return db;
    }

    public static void start(String service, int port, Map<String, Route> routes) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            JSONObject response = new JSONObject();
            // The Feign clients send "//team/..." for a path that starts with a slash: repeated
            // slashes are merged, as Tomcat does in front of the real services.
            String path = exchange.getRequestURI().toString().replaceAll("/+", "/");
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
                JSONObject data = request.getJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data");
                response.put("id", request.getString("id"));
                Route route = routes.get(path);
                if (route == null) {
                    throw new Refused("no such path: " + service + path);
                }
                Object answer = route.answer(data, request);
                response.put("code", "0");
                response.put("status", "SUCCESS");
                response.put("data", answer);
            } catch (Exception e) {
                response.put("code", "-1");
                response.put("status", "FAILED");
                response.put("msg", e instanceof Refused ? e.getMessage() : e.toString());
                if (!(e instanceof Refused)) {
                    e.printStackTrace();
                }
            }
            byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }
}
