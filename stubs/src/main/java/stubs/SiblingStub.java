package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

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

    /**
     * A plain HTTP/1.1 server: the Feign clients send "//sendSms" for a path that starts with a
     * slash, which the JDK's HttpServer reads as a host and answers 404; repeated slashes are
     * merged here, as Tomcat does in front of the real services.
     */
    public static void start(String service, int port, Map<String, Route> routes) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService workers = Executors.newCachedThreadPool();
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket, service, routes));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, service);
        acceptor.setDaemon(false);
        acceptor.start();
    }

    static void serve(Socket socket, String service, Map<String, Route> routes) {
        try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            String path = requestLine[1].replaceAll("/+", "/");
            byte[] bytes = answer(service, routes, path, new String(body, StandardCharsets.UTF_8)).toJSONString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json;charset=UTF-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    static JSONObject answer(String service, Map<String, Route> routes, String path, String body) {
        JSONObject response = new JSONObject();
        try {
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
        return response;
    }
}
