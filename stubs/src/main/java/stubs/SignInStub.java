package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sign-in service of the platform, which puts the signed-in user into the HTTP
 * session that the program shares with it in Redis. A POST of
 * {"user_id", "corp_code", "role", "teamList": [...], "open_id", "share_open_id"} (all optional)
 * creates a new session in the form that Spring Session 1.3's RedisOperationsSessionRepository
 * reads and writes: hash spring:session:sessions:&lt;id&gt; with creationTime, lastAccessedTime,
 * maxInactiveInterval and sessionAttr:&lt;name&gt; fields (field names as UTF-8 strings, values
 * JDK-serialized), the key spring:session:sessions:expires:&lt;id&gt; and the member
 * "expires:&lt;id&gt;" of spring:session:expirations:&lt;minute&gt;. teamList is kept as a
 * com.mongodb.BasicDBList. The answer is {"session_id", "cookie": "SESSION=&lt;id&gt;"} (the cookie
 * value is the plain id in Spring Session 1.x), also sent as Set-Cookie.
 * Redis is reached with RESP over a socket at redis.host / redis.port (default 127.0.0.1:6379).
 */
public class SignInStub {
    static final String PREFIX = "spring:session:";
    /** Spring Session's default maxInactiveIntervalInSeconds. */
    static final int MAX_INACTIVE_INTERVAL = 1800;
    static final String[] STRING_ATTRS = {"user_id", "corp_code", "role", "open_id", "share_open_id"};

    public static void start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            JSONObject response = new JSONObject();
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
                String id = createSession(request);
                response.put("session_id", id);
                response.put("cookie", "SESSION=" + id);
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/; HttpOnly");
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                response.put("msg", e.toString());
            }
            byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Writes the session as RedisOperationsSessionRepository.save and RedisSessionExpirationPolicy do. */
    static String createSession(JSONObject request) throws IOException {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        String sessionKey = PREFIX + "sessions:" + id;

        List<byte[]> hmset = new ArrayList<>();
        hmset.add(utf8("HMSET"));
        hmset.add(utf8(sessionKey));
        field(hmset, "creationTime", now);
        field(hmset, "maxInactiveInterval", MAX_INACTIVE_INTERVAL);
        field(hmset, "lastAccessedTime", now);
        for (String name : STRING_ATTRS) {
            if (request.get(name) != null) {
                field(hmset, "sessionAttr:" + name, request.getString(name));
            }
        }
        if (request.get("teamList") != null) {
            field(hmset, "sessionAttr:teamList", toDb(request.getJSONArray("teamList")));
        }

        long expiresAt = now + MAX_INACTIVE_INTERVAL * 1000L;
        long minute = (expiresAt / 60000 + 1) * 60000;
        String expirationsKey = PREFIX + "expirations:" + minute;
        String expiresKey = PREFIX + "sessions:expires:" + id;
        long fiveMinutesLater = MAX_INACTIVE_INTERVAL + 300;

        try (Socket socket = new Socket(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379))) {
            OutputStream out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            call(out, in, hmset.toArray(new byte[0][]));
            call(out, in, utf8("SADD"), utf8(expirationsKey), jdk("expires:" + id));
            call(out, in, utf8("EXPIRE"), utf8(expirationsKey), utf8(String.valueOf(fiveMinutesLater)));
            call(out, in, utf8("APPEND"), utf8(expiresKey), new byte[0]);
            call(out, in, utf8("EXPIRE"), utf8(expiresKey), utf8(String.valueOf(MAX_INACTIVE_INTERVAL)));
            call(out, in, utf8("EXPIRE"), utf8(sessionKey), utf8(String.valueOf(fiveMinutesLater)));
        }
        return id;
    }

    /** JSON arrays become BasicDBList and objects BasicDBObject, as the program's MongoDB code builds them. */
    static Object toDb(Object value) {
        if (value instanceof JSONArray) {
            BasicDBList list = new BasicDBList();
            for (Object item : (JSONArray) value) {
                list.add(toDb(item));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            BasicDBObject object = new BasicDBObject();
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                object.put(entry.getKey(), toDb(entry.getValue()));
            }
            return object;
        }
        return value;
    }

    static void field(List<byte[]> command, String name, Object value) throws IOException {
        command.add(utf8(name));
        command.add(jdk(value));
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** What JdkSerializationRedisSerializer writes: plain Java serialization. */
    static byte[] jdk(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    /** Sends one RESP command and reads its (non-array) reply; an error reply throws. */
    static String call(OutputStream out, InputStream in, byte[]... args) throws IOException {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(utf8("*" + args.length + "\r\n"));
        for (byte[] arg : args) {
            command.write(utf8("$" + arg.length + "\r\n"));
            command.write(arg);
            command.write(utf8("\r\n"));
        }
        out.write(command.toByteArray());
        out.flush();
        String line = readLine(in);
        if (line.startsWith("-")) {
            throw new IOException("redis: " + line.substring(1));
        }
        if (line.startsWith("$")) {
            int length = Integer.parseInt(line.substring(1));
            if (length < 0) {
                return null;
            }
            String value = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            in.readNBytes(2);
            return value;
        }
        return line.substring(1);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("redis closed the connection");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
