package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the map web service that TecentMapUtils calls (map.url, 127.0.0.1:18091), with the
 * request and answer shapes of that service:
 * - GET /ws/geocoder/v1/?address=...&key=...: the known place whose province, city, district and
 *   street best match the address (status 347 when not even its city or district matches);
 * - GET /ws/geocoder/v1/?location=lat,lng&key=...: the nearest known place (reverse geocoding);
 * - GET /ws/distance/v1/?mode=...&from=lat,lng&to=lat,lng;lat,lng&key=...: the straight-line
 *   (haversine) distance in metres to each destination, and the time at the mode's speed.
 * The places are the table map/places.tsv shipped with it. A request without key gets status 311.
 */
public class MapStub {
    record Place(String province, String city, String district, String street, BigDecimal lat, BigDecimal lng) {
        String address() {
            return (province.equals(city) ? "" : province) + city + district + street;
        }
    }

    static final List<Place> PLACES = load();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ws/geocoder/v1", exchange -> {
            Map<String, String> q = query(exchange);
            JSONObject answer = q.get("key") == null || q.get("key").isEmpty() ? status(311, "key格式错误")
                    : q.containsKey("location") ? reverse(q.get("location"))
                    : q.containsKey("address") ? geocode(q.get("address"))
                    : status(310, "请求参数信息有误");
            sendJson(exchange, answer);
        });
        server.createContext("/ws/distance/v1", exchange -> {
            Map<String, String> q = query(exchange);
            sendJson(exchange, q.get("key") == null || q.get("key").isEmpty() ? status(311, "key格式错误")
                    : distance(q.getOrDefault("mode", "driving"), q.get("from"), q.get("to")));
        });
        server.start();
        return server;
    }

    static JSONObject geocode(String address) {
        Place best = null;
        int bestScore = 0;
        boolean streetFound = false;
        for (Place place : PLACES) {
            int score = (matches(address, place.province()) ? 1 : 0) + (matches(address, place.city()) ? 2 : 0)
                    + (matches(address, place.district()) ? 4 : 0) + (matches(address, place.street()) ? 8 : 0);
            if (score > bestScore) {
                best = place;
                bestScore = score;
                streetFound = matches(address, place.street());
            }
        }
        if (bestScore < 2) {
            return status(347, "查询无结果");
        }
        JSONObject components = new JSONObject(true);
        components.put("province", best.province());
        components.put("city", best.city());
        components.put("district", best.district());
        components.put("street", streetFound ? best.street() : "");
        components.put("street_number", "");
        JSONObject result = new JSONObject(true);
        result.put("title", address);
        result.put("location", location(best.lat(), best.lng()));
        result.put("address_components", components);
        result.put("level", streetFound ? 9 : bestScore >= 4 ? 4 : 2);
        JSONObject answer = status(0, "query ok");
        answer.put("result", result);
        return answer;
    }

    static JSONObject reverse(String location) {
        BigDecimal[] at = latLng(location);
        if (at == null) {
            return status(310, "请求参数信息有误");
        }
        Place nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Place place : PLACES) {
            double d = haversine(at[0].doubleValue(), at[1].doubleValue(), place.lat().doubleValue(), place.lng().doubleValue());
            if (d < nearestDistance) {
                nearest = place;
                nearestDistance = d;
            }
        }
        JSONObject component = new JSONObject(true);
        component.put("nation", "中国");
        component.put("province", nearest.province());
        component.put("city", nearest.city());
        component.put("district", nearest.district());
        component.put("street", nearest.street());
        component.put("street_number", "");
        JSONObject adInfo = new JSONObject(true);
        adInfo.put("nation", "中国");
        adInfo.put("province", nearest.province());
        adInfo.put("city", nearest.city());
        adInfo.put("district", nearest.district());
        JSONObject result = new JSONObject(true);
        result.put("location", location(at[0], at[1]));
        result.put("address", nearest.address());
        result.put("address_component", component);
        result.put("ad_info", adInfo);
        JSONObject answer = status(0, "query ok");
        answer.put("result", result);
        return answer;
    }

    static JSONObject distance(String mode, String from, String to) {
        double metresPerSecond = "walking".equals(mode) ? 1.2 : "driving".equals(mode) ? 10 : 0;
        BigDecimal[] start = from == null ? null : latLng(from);
        if (metresPerSecond == 0 || start == null || to == null) {
            return status(310, "请求参数信息有误");
        }
        JSONArray elements = new JSONArray();
        for (String destination : to.split(";")) {
            BigDecimal[] end = latLng(destination);
            if (end == null) {
                return status(310, "请求参数信息有误");
            }
            long metres = Math.round(haversine(start[0].doubleValue(), start[1].doubleValue(), end[0].doubleValue(), end[1].doubleValue()));
            JSONObject element = new JSONObject(true);
            element.put("from", location(start[0], start[1]));
            element.put("to", location(end[0], end[1]));
            element.put("distance", metres);
            element.put("duration", Math.round(metres / metresPerSecond));
            elements.add(element);
        }
        JSONObject result = new JSONObject();
        result.put("elements", elements);
        JSONObject answer = status(0, "query ok");
        answer.put("result", result);
        return answer;
    }

    /** Metres between two points on the earth, along its surface. */
    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** Whether the address names the place's part, with or without its 省/市/区/县 ending. */
    static boolean matches(String address, String name) {
        String shortName = name.length() > 2 && "省市区县".indexOf(name.charAt(name.length() - 1)) >= 0
                ? name.substring(0, name.length() - 1) : name;
        return address.contains(shortName);
    }

    /** The text's numbers as they were written (so that they are echoed unchanged), or null. */
    static BigDecimal[] latLng(String text) {
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new BigDecimal[]{new BigDecimal(parts[0].trim()), new BigDecimal(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JSONObject location(BigDecimal lat, BigDecimal lng) {
        JSONObject location = new JSONObject(true);
        location.put("lat", lat);
        location.put("lng", lng);
        return location;
    }

    static JSONObject status(int status, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        answer.put("message", message);
        return answer;
    }

    static List<Place> load() {
        List<Place> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                MapStub.class.getResourceAsStream("/map/places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    String[] f = line.split("\t");
                    places.add(new Place(f[0], f[1], f[2], f[3], new BigDecimal(f[4]), new BigDecimal(f[5])));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return places;
    }

    /** The decoded parameters of the request's query. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void sendJson(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
