package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the object store behind oss.oss_domain (http://127.0.0.1:18090/oss): a PUT of
 * /oss/KEY keeps the body and its Content-Type in memory, a GET of /oss/KEY gives them back (404
 * for a key never stored). The key is the decoded path, so an address whose key was URL-encoded
 * as a whole (a%2Fb.jpg) reads the same file as a/b.jpg; the query (a CDN auth_key) is not part of
 * the key. Nothing is kept after it stops.
 */
public class OssStub {
    static final String PREFIX = "/oss/";

    record Stored(String type, byte[] bytes) {
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, Stored> files = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, exchange -> {
            String key = exchange.getRequestURI().getPath().substring(PREFIX.length());
            switch (exchange.getRequestMethod()) {
                case "PUT" -> {
                    try (InputStream in = exchange.getRequestBody()) {
                        String type = exchange.getRequestHeaders().getFirst("Content-Type");
                        files.put(key, new Stored(type == null ? "application/octet-stream" : type, in.readAllBytes()));
                    }
                    send(exchange, 200, "text/plain", ("stored " + key).getBytes(StandardCharsets.UTF_8));
                }
                case "GET" -> {
                    Stored stored = files.get(key);
                    if (stored == null) {
                        send(exchange, 404, "text/plain", ("no such key: " + key).getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, stored.type(), stored.bytes());
                    }
                }
                default -> send(exchange, 405, "text/plain", new byte[0]);
            }
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
