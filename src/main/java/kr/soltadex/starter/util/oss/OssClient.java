/*
 * Uploads a stream to the object store with one HTTP PUT after reading it fully into memory and
 * closing it. The content type comes from the file name, and a reply that is not successful
 * becomes an IOException.
 */
package kr.soltadex.starter.util.oss;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

/**
 * The object store: a file is PUT to oss.oss_domain/dir+name and read back at the same address.
 */
@Component
public class OssClient {
    /**
     * One OkHttp client shared by every instance and call, so connections are pooled rather than
     * opened per upload.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /** Stores the stream as dir + name (dir ends with "/"). */
    public void passFileStrem(String name, String dir, InputStream is) throws IOException {
        byte[] bytes;
        try {
            // The whole stream is buffered in heap, so a large file costs its full size in memory.
            bytes = Okio.buffer(Okio.source(is)).readByteArray();
        } finally {
            is.close();
        }
        // Guessed from the extension; an unknown extension yields null, and the PUT then falls
        // back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(name);
        HttpUrl url = HttpUrl.get(OSS_DOMAIN).newBuilder().addPathSegments(dir + name).build();
        Request request = new Request.Builder().url(url)
                .put(RequestBody.create(MediaType.get(type == null ? "application/octet-stream" : type), bytes))
                .build();
        // Try-with-resources closes the response, which releases the connection even when the
        // status check throws.
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("storing " + dir + name + " failed: HTTP " + response.code());
            }
        }
    }
}
