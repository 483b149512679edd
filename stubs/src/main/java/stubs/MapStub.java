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
 * - GET /ws/geocoder/v1/?address=...: the location of the known place whose province, city,
 *   district and street best match the address (status 347 when not even its city or district
 *   matches);
 * - GET /ws/geocoder/v1/?location=lat,lng: the city of the nearest known place (reverse geocoding);
 * - GET /ws/distance/v1/?from=lat,lng&to=lat,lng;lat,lng: the straight-line (haversine) distance in
 *   metres to each destination.
 * The places are the table map/places.tsv shipped with it. Only the fields that the program reads
 * are answered.
 */
public class MapStub {
    record Place(String province, String city, String district, String street, BigDecimal lat, BigDecimal lng) {
    }

    static final List<Place> PLACES = load();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ws/geocoder/v1", exchange -> {
            // Any key parameter is ignored, so a request is answered whether or not it carries a
            // key. The public service instead rejects a request without a valid key and returns a
            // non-zero status.
            Map<String, String> q = query(exchange);
            JSONObject answer = q.containsKey("location") ? reverse(q.get("location"))
                    : q.containsKey("address") ? geocode(q.get("address"))
                    : status(310);
            sendJson(exchange, answer);
        });
        server.createContext("/ws/distance/v1", exchange -> {
            // The distance route also never checks a key, unlike the public service, which
            // requires a valid one on every request.
            Map<String, String> q = query(exchange);
            sendJson(exchange, distance(q.get("from"), q.get("to")));
        });
        server.start();
        return server;
    }

    static JSONObject geocode(String address) {
        Place best = null;
        int bestScore = 0;
        for (Place place : PLACES) {
            int score = (matches(address, place.province()) ? 1 : 0) + (matches(address, place.city()) ? 2 : 0)
                    + (matches(address, place.district()) ? 4 : 0) + (matches(address, place.street()) ? 8 : 0);
            if (score > bestScore) {
                best = place;
                bestScore = score;
            }
        }
        if (bestScore < 2) {
            return status(347);
        }
        JSONObject result = new JSONObject(true);
        result.put("location", location(best.lat(), best.lng()));
        JSONObject answer = status(0);
        answer.put("result", result);
        return answer;
    }

    static JSONObject reverse(String location) {
        BigDecimal[] at = latLng(location);
        if (at == null) {
            return status(310);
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
        JSONObject result = new JSONObject(true);
        JSONObject component = new JSONObject(true);
        component.put("city", nearest.city());
        result.put("address_component", component);
        JSONObject answer = status(0);
        answer.put("result", result);
        return answer;
    }

    static JSONObject distance(String from, String to) {
        BigDecimal[] start = from == null ? null : latLng(from);
        if (start == null || to == null) {
            return status(310);
        }
        JSONArray elements = new JSONArray();
        for (String destination : to.split(";")) {
            BigDecimal[] end = latLng(destination);
            if (end == null) {
                return status(310);
            }
            // Each destination gets the straight-line surface distance, rounded to whole metres.
            // The public distance service measures along roads in its default driving mode, so its
            // figures are usually larger than these for the same points.
            long metres = Math.round(haversine(start[0].doubleValue(), start[1].doubleValue(), end[0].doubleValue(), end[1].doubleValue()));
            JSONObject element = new JSONObject(true);
            element.put("to", location(end[0], end[1]));
            element.put("distance", metres);
            elements.add(element);
        }
        JSONObject result = new JSONObject();
        result.put("elements", elements);
        JSONObject answer = status(0);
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

    static JSONObject status(int status) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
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
