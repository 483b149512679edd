/*
 * Builds the table of WeChat-side routes, each reading or writing its own MongoDB collections
 * through DataStub's helpers and answering with a small JSON object or throwing
 * SiblingStub.Refused; decrypt instead reports its failures in an errmsg answer. The three
 * material routes share material(), which stores a row under a fresh media_id, and modNews and
 * mass accept only a media_id stored for the same public_appid. snsUploadImg and snsPublish go on
 * only for a user listed in stub_wx_online_user. miniCode, which UserStub's share route also
 * calls, draws the code, PUTs it to the OSS address and writes log_mp_code only after a 2xx
 * answer.
 */
package stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static stubs.DataStub.bson;
import static stubs.DataStub.col;
import static stubs.DataStub.json;
import static stubs.DataStub.now;
import static stubs.DataStub.one;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Stand-in for the wechat service (port 18104): the WeChat official account, mini program and
 * personal-account ("wxAuth") side of the platform. Its WeChat users, materials, messages and
 * moments live in its own collections (stub_wechat_fans, stub_wechat_material, stub_wechat_mass,
 * stub_wechat_template_message, stub_wechat_live_room, stub_wx_online_user, stub_wx_sns_image,
 * stub_wx_sns_moment); mini program codes are PNG images drawn for the scene sent, put into the
 * OSS stand-in and recorded in log_mp_code, whose _id the scene carries (code_id=...).
 */
public class WechatStub {
    static final String OSS = System.getProperty("oss.url", "http://127.0.0.1:18090/oss");

    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/wechat/mini/decrypt", (data, req) -> {
            String sessionKey = data.getString("session_key");
            if (sessionKey == null) {
                Document fan = col("stub_wechat_fans").find(eq("openid", data.getString("mini_openid"))).first();
                sessionKey = fan == null ? null : fan.getString("session_key");
            }
            if (sessionKey == null || data.getString("encryptedData") == null || data.getString("iv") == null) {
                return one("errmsg", "session_key, encryptedData and iv are required");
            }
            try {
                Base64.Decoder b64 = Base64.getDecoder();
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(b64.decode(sessionKey), "AES"), new IvParameterSpec(b64.decode(data.getString("iv"))));
                return one("decrypt", JSON.parseObject(new String(aes.doFinal(b64.decode(data.getString("encryptedData"))), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                return one("errmsg", "decrypt failed: " + e.getMessage());
            }
        });
        routes.put("/wechat/material/addImage", (data, req) -> {
            JSONObject content = data.getJSONObject("content");
            String mediaId = material(data, "image", content == null ? null : content.getString("url"), content);
            JSONObject answer = one("media_id", mediaId);
            // Unlike WeChat, whose answer gives the uploaded image's own address, this URL is
            // built from the generated media_id and points at no uploaded file.
            answer.put("url", "http://mmbiz.qpic.cn/mmbiz_jpg/" + mediaId + "/0");
            return answer;
        });
        routes.put("/wechat/material/addNewsImage", (data, req) ->
                one("url", "http://mmbiz.qpic.cn/mmbiz_jpg/" + material(data, "news_image", data.getString("url"), null) + "/0"));
        routes.put("/wechat/material/addNews", (data, req) -> {
            JSONArray articles = data.getJSONArray("content");
            if (articles == null || articles.isEmpty()) {
                throw new SiblingStub.Refused("no articles");
            }
            return one("media_id", material(data, "news", null, one("articles", articles)));
        });
        routes.put("/wechat/material/modNews", (data, req) -> {
            long n = col("stub_wechat_material").updateOne(and(eq("media_id", data.getString("media_id")), eq("public_appid", data.getString("public_appid")), eq("type", "news")),
                    Updates.combine(Updates.set("articles", DataStub.stored(data.getJSONArray("content"))), Updates.set("modified_date", now()))).getMatchedCount();
            if (n == 0) {
                throw new SiblingStub.Refused("invalid media_id " + data.getString("media_id"));
            }
            return one("media_id", data.getString("media_id"));
        });
        routes.put("/wechat/message/mass", (data, req) -> {
            if (col("stub_wechat_material").countDocuments(and(eq("media_id", data.getString("media_id")), eq("public_appid", data.getString("public_appid")))) == 0) {
                throw new SiblingStub.Refused("invalid media_id " + data.getString("media_id"));
            }
            // msg_id is 1000000000 plus the number of rows already stored, so the first mass gets
            // 1000000000 and msg_data_id 10000000001; WeChat issues these ids itself.
            long n = 1000000000L + col("stub_wechat_mass").countDocuments();
            col("stub_wechat_mass").insertOne(bson(data).append("msg_id", n + "").append("msg_data_id", (n * 10 + 1) + "").append("created_date", now()));
            JSONObject answer = one("msg_id", n + "");
            answer.put("msg_data_id", (n * 10 + 1) + "");
            return answer;
        });
        routes.put("/wechat/mini/sendTemplateMessage", (data, req) -> {
            if (data.getString("openid") == null || data.getString("template_id") == null) {
                throw new SiblingStub.Refused("openid and template_id are required");
            }
            ObjectId id = new ObjectId();
            col("stub_wechat_template_message").insertOne(bson(data).append("_id", id).append("created_date", now()));
            return one("msgid", id.toHexString());
        });
        routes.put("/wechat/mini/getWXACodeImage", WechatStub::miniCode);
        routes.put("/wechat/mini/getStoreWXACodeImage", WechatStub::miniCode);
        routes.put("/wechat/mini/getMiniQrcodeUnlimit", WechatStub::miniCode);
        routes.put("/wechat/mini/getliveinfo", (data, req) -> {
            Document where = data.getString("mini_appid") == null ? new Document() : new Document("mini_appid", data.getString("mini_appid"));
            JSONArray rooms = new JSONArray();
            int start = data.getIntValue("start");
            int limit = data.getInteger("limit") == null ? 10 : data.getIntValue("limit");
            for (Document room : col("stub_wechat_live_room").find(where).sort(Sorts.descending("start_time")).skip(start).limit(limit)) {
                rooms.add(json(room));
            }
            JSONObject answer = one("room_info", rooms);
            answer.put("total", col("stub_wechat_live_room").countDocuments(where));
            return answer;
        });
        routes.put("/wxAuth/getOnlineUsers", (data, req) -> {
            JSONArray users = new JSONArray();
            for (Document u : col("stub_wx_online_user").find()) {
                users.add(u.getString("user_id"));
            }
            return one("message", users);
        });
        routes.put("/wxAuth/snsUploadImg", (data, req) -> {
            online(data.getString("user_id"));
            if (data.getString("img_key") == null) {
                throw new SiblingStub.Refused("img_key is required");
            }
            ObjectId id = new ObjectId();
            String url = "http://mmsns.qpic.cn/mmsns/" + id.toHexString() + "/0";
            col("stub_wx_sns_image").insertOne(bson(data).append("_id", id).append("url", url).append("created_date", now()));
            JSONObject answer = one("url", url);
            answer.put("big_url", url + "?big=1");
            return answer;
        });
        routes.put("/wxAuth/snsPublish", (data, req) -> {
            online(data.getString("user_id"));
            ObjectId id = new ObjectId();
            col("stub_wx_sns_moment").insertOne(bson(data).append("_id", id).append("created_date", now()));
            JSONObject moment = one("id", id.toHexString());
            moment.put("type", data.getString("type"));
            moment.put("user_id", data.getString("user_id"));
            return one("data", moment);
        });
        routes.put("/wxAuth/snsRemove", (data, req) -> {
            String id = data.getString("content_id");
            if (id == null || !ObjectId.isValid(id) || col("stub_wx_sns_moment").deleteOne(and(eq("_id", new ObjectId(id)), eq("user_id", data.getString("user_id")))).getDeletedCount() == 0) {
                throw new SiblingStub.Refused("no moment " + id + " of user " + data.getString("user_id"));
            }
            return one("content_id", id);
        });
        return routes;
    }

    static String material(JSONObject data, String type, String url, JSONObject extra) {
        if (url == null && !"news".equals(type)) {
            throw new SiblingStub.Refused("url is required");
        }
        String mediaId = new ObjectId().toHexString();
        Document item = new Document("media_id", mediaId).append("public_appid", data.getString("public_appid")).append("type", type)
                .append("url", url).append("created_date", now());
        if (extra != null) {
            item.putAll(bson(extra));
        }
        col("stub_wechat_material").insertOne(item);
        return mediaId;
    }

    static void online(String userId) {
        if (col("stub_wx_online_user").countDocuments(eq("user_id", userId)) == 0) {
            throw new SiblingStub.Refused("wechat of user " + userId + " is not online");
        }
    }

    /** Draws the code of the page and scene sent, puts the PNG into the OSS stand-in, records it in log_mp_code. */
    static Object miniCode(JSONObject data, JSONObject req) throws Exception {
        ObjectId codeId = new ObjectId();
        String scene = data.getString("scene") != null ? data.getString("scene") : "code_id=" + codeId.toHexString();
        byte[] png = drawCode(data.getString("page") + "?" + scene);
        String url = OSS + "/mini_code/" + codeId.toHexString() + ".png";
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "image/png").PUT(HttpRequest.BodyPublishers.ofByteArray(png)).build(), HttpResponse.BodyHandlers.ofString());
        if (put.statusCode() / 100 != 2) {
            throw new SiblingStub.Refused("OSS refused " + url + ": " + put.statusCode());
        }
        JSONObject param = data.getJSONObject("scene_param") == null ? new JSONObject() : data.getJSONObject("scene_param");
        col("log_mp_code").insertOne(new Document("_id", codeId).append("mini_appid", data.getString("mini_appid")).append("page", data.getString("page"))
                .append("scene", scene).append("param", bson(param)).append("url", url).append("is_read", "N").append("created_date", now()));
        JSONObject answer = one("url", url);
        answer.put("code_id", codeId.toHexString());
        answer.put("scene", scene);
        return answer;
    }

    /** A 25x25 module code: three finder squares and modules taken from the SHA-256 of the text. */
    static byte[] drawCode(String text) throws Exception {
        // Unlike a code from WeChat, which a scanner reads back as its page and scene, these
        // modules encode nothing: the text only seeds them, so the same page and scene always draw
        // the same picture.
        int n = 25, px = 8, quiet = 4;
        BufferedImage img = new BufferedImage((n + 2 * quiet) * px, (n + 2 * quiet) * px, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] bits = new byte[0];
        for (int round = 0; bits.length * 8 < n * n; round++) {
            byte[] more = sha.digest((round + ":" + text).getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[bits.length + more.length];
            System.arraycopy(bits, 0, all, 0, bits.length);
            System.arraycopy(more, 0, all, bits.length, more.length);
            bits = all;
        }
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int fx = x < 8 ? x : x >= n - 8 ? x - (n - 7) : -1, fy = y < 8 ? y : y >= n - 8 ? y - (n - 7) : -1;
                boolean finder = (x < 8 || x >= n - 8) && (y < 8 || y >= n - 8) && !(x >= n - 8 && y >= n - 8);
                boolean dark;
                if (finder) {
                    int d = Math.max(Math.abs(fx - 3), Math.abs(fy - 3));
                    dark = fx >= 0 && fx < 7 && fy >= 0 && fy < 7 && d != 2;
                } else {
                    int i = y * n + x;
                    dark = (bits[i / 8] >> (i % 8) & 1) == 1;
                }
                if (dark) {
                    g.fillRect((x + quiet) * px, (y + quiet) * px, px, px);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
