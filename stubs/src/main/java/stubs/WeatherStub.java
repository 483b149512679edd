package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the weather service that MiniHomeServiceImpl.returnInfo calls at a fixed address
 * (GET http://.../weather_mini?city=...), on 127.0.0.1:18092. The program reaches it as its HTTP
 * proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18092): the request line then holds the
 * absolute address, whose path the server reads the same way as a direct request's.
 * The answer has that service's shape: {"data": {"city", "wendu", "ganmao", "yesterday",
 * "forecast": [5 days]}, "status": 1000, "desc": "OK"}, or {"status": 1002, "desc":
 * "invalid-citykey"} for a city that is not in its table weather/cities.tsv. Each day's
 * temperatures follow the city's yearly curve for that date; its sky and wind come from the city
 * and the date, so the same city and day always get the same weather.
 */
public class WeatherStub {
    record City(int mean, int swing, int rainyInTen) {
    }

    static final Map<String, City> CITIES = load();
    static final String[] DRY = {"晴", "多云", "阴"};
    static final String[] WET = {"小雨", "阵雨", "中雨", "雷阵雨"};
    static final String[] WINDS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
    static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期天"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather_mini", exchange ->
                MapStub.sendJson(exchange, weather(MapStub.query(exchange).getOrDefault("city", ""), LocalDate.now())));
        server.start();
        return server;
    }

    static JSONObject weather(String cityName, LocalDate today) {
        String name = cityName.trim().endsWith("市") ? cityName.trim().substring(0, cityName.trim().length() - 1) : cityName.trim();
        City city = CITIES.get(name);
        JSONObject answer = new JSONObject(true);
        if (city == null) {
            answer.put("desc", "invalid-citykey");
            answer.put("status", 1002);
            return answer;
        }
        JSONObject yesterday = new JSONObject(true);
        Day y = day(name, city, today.minusDays(1));
        yesterday.put("date", y.date());
        yesterday.put("high", "高温 " + y.high() + "℃");
        yesterday.put("fx", y.wind());
        yesterday.put("low", "低温 " + y.low() + "℃");
        yesterday.put("fl", "<![CDATA[" + y.force() + "]]>");
        yesterday.put("type", y.sky());
        JSONArray forecast = new JSONArray();
        for (int i = 0; i < 5; i++) {
            Day d = day(name, city, today.plusDays(i));
            JSONObject item = new JSONObject(true);
            item.put("date", d.date());
            item.put("high", "高温 " + d.high() + "℃");
            item.put("fengli", "<![CDATA[" + d.force() + "]]>");
            item.put("low", "低温 " + d.low() + "℃");
            item.put("fengxiang", d.wind());
            item.put("type", d.sky());
            forecast.add(item);
        }
        Day t = day(name, city, today);
        JSONObject data = new JSONObject(true);
        data.put("yesterday", yesterday);
        data.put("city", name);
        data.put("forecast", forecast);
        data.put("ganmao", t.high() - t.low() >= 10 ? "昼夜温差较大，较易发生感冒，请适当增减衣服。"
                : "各项气象条件适宜，发生感冒机率较低。");
        data.put("wendu", String.valueOf((t.high() + t.low()) / 2));
        answer.put("data", data);
        answer.put("status", 1000);
        answer.put("desc", "OK");
        return answer;
    }

    record Day(String date, int high, int low, String sky, String wind, String force) {
    }

    static Day day(String name, City city, LocalDate date) {
        // coldest in mid-January, warmest in mid-July
        double season = -Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.0);
        // the text's hash, mixed so that neighbouring dates get unrelated digits
        int h = (name + date).hashCode();
        h = (h ^ (h >>> 16)) * 0x85ebca6b;
        h = (h ^ (h >>> 13)) * 0xc2b2ae35;
        int seed = (h ^ (h >>> 16)) & 0x7fffffff;
        int middle = (int) Math.round(city.mean() + city.swing() * season) + seed % 5 - 2;
        boolean rainy = seed / 5 % 10 < city.rainyInTen();
        String sky = rainy ? WET[seed / 50 % WET.length] : DRY[seed / 50 % DRY.length];
        int spread = rainy ? 3 : 5;
        return new Day(date.getDayOfMonth() + "日" + WEEK[date.getDayOfWeek().getValue() - 1],
                middle + spread, middle - spread, sky, WINDS[seed / 200 % WINDS.length], seed / 1600 % 3 == 0 ? "3-4级" : "<3级");
    }

    static Map<String, City> load() {
        Map<String, City> cities = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherStub.class.getResourceAsStream("/weather/cities.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    String[] f = line.split("\t");
                    cities.put(f[0], new City(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return cities;
    }
}
