package kr.soltadex.common.util;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Signed addresses of stored files, CDN type A: the address gets
 * auth_key=timestamp-rand-uid-md5hash, where md5hash is the MD5 of
 * "path-timestamp-rand-uid-key" and the key comes from the setting cdn.auth_key.
 */
@Component
public class AliCDNUrlAuth {
    static final String AUTH_PARAM = "auth_key";

    @Value("${cdn.auth_key}")
    String auth_key;

    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /**
     * Signs a stored file: a key of the object store (a path, with or without a leading "/") is
     * put under oss.oss_domain first; a full address is signed as it is.
     */
    public String getAuthUrl(String url) {
        if (StringUtils.isNull(url)) {
            return url;
        }
        if (!url.startsWith("http")) {
            url = OSS_DOMAIN + "/" + (url.startsWith("/") ? url.substring(1) : url);
        }
        return getAuthURLA(url);
    }

    /** Signs a full address (a key of the object store as getAuthUrl does); an auth_key it already has is replaced. */
    public String getAuthURLA(String url) {
        if (StringUtils.isNull(url)) {
            return url;
        }
        if (!url.startsWith("http")) {
            return getAuthUrl(url);
        }
        url = cleanAuthUrl(url);
        long timestamp = System.currentTimeMillis() / 1000;
        String rand = UUID.randomUUID().toString().replace("-", "");
        String uid = "0";
        String hash = MD5Util.getMD5Str32(path(url) + "-" + timestamp + "-" + rand + "-" + uid + "-" + auth_key);
        return url + (url.contains("?") ? "&" : "?") + AUTH_PARAM + "=" + timestamp + "-" + rand + "-" + uid + "-" + hash;
    }

    /** The address without its auth_key, as it is kept. */
    public String cleanAuthUrl(String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        for (String param : url.substring(q + 1).split("&")) {
            if (!param.isEmpty() && !param.startsWith(AUTH_PARAM + "=")) {
                query.append(query.length() == 0 ? "" : "&").append(param);
            }
        }
        return url.substring(0, q) + (query.length() == 0 ? "" : "?" + query);
    }

    /** The path of the address as it goes on the wire (still encoded), without the query. */
    static String path(String url) {
        int start = url.indexOf("://");
        int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
        if (slash < 0) {
            return "/";
        }
        int end = url.length();
        for (char c : new char[]{'?', '#'}) {
            int i = url.indexOf(c, slash);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return url.substring(slash, end);
    }
}
