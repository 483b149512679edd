package kr.soltadex.common.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP GET over okhttp. The proxy comes from the JVM's settings (http.proxyHost /
 * http.proxyPort), through ProxySelector.getDefault().
 */
public class HttpClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** The response of a GET of the address; the caller reads and closes its body. */
    public Response get(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        return CLIENT.newCall(request).execute();
    }
}
