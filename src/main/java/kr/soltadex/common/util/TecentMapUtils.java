package kr.soltadex.common.util;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The map web service: geocoding (geocoder v1, address=), reverse geocoding (geocoder v1,
 * location=) and distances (distance v1, from= to=). Its callers make it with new; the service's
 * address (map.url) and key (map.key) are handed in by Spring when the bean is made.
 */
@Component
public class TecentMapUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static String MAP_URL;
    private static String MAP_KEY;

    @Value("${map.url}")
    public void setMapUrl(String mapUrl) {
        MAP_URL = mapUrl;
    }

    @Value("${map.key}")
    public void setMapKey(String mapKey) {
        MAP_KEY = mapKey;
    }

    /** The answer of the reverse geocoder for "lat,lng": result.address_component has the city. */
    public JSONObject GeoCoords(String location) {
        return call(url("ws/geocoder/v1/").addQueryParameter("location", location));
    }

    /** "lat,lng" of an address, or "" when the geocoder finds none. */
    public String getAddress(String address) {
        JSONObject answer = call(url("ws/geocoder/v1/").addQueryParameter("address", address));
        if (answer.getIntValue("status") != 0) {
            return "";
        }
        JSONObject location = answer.getJSONObject("result").getJSONObject("location");
        return location.getString("lat") + "," + location.getString("lng");
    }

    /**
     * Distances from "lat,lng" to each of "lat,lng;lat,lng;...": result.elements, one per
     * destination, each with from, to and distance in metres.
     */
    public JSONObject getDistance(String from, String to) {
        return call(url("ws/distance/v1/").addQueryParameter("mode", "walking")
                .addQueryParameter("from", from).addQueryParameter("to", to));
    }

    private static HttpUrl.Builder url(String path) {
        return HttpUrl.get(MAP_URL).newBuilder().addPathSegments(path).addQueryParameter("key", MAP_KEY);
    }

    private static JSONObject call(HttpUrl.Builder url) {
        Request request = new Request.Builder().url(url.build()).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            return JSONObject.parseObject(response.body().string());
        } catch (IOException e) {
            throw new IllegalStateException("map service: " + e.getMessage(), e);
        }
    }
}
