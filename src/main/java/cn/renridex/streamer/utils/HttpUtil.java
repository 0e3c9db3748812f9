package cn.renridex.streamer.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous HTTP calls; run them off the main thread.
 */
public class HttpUtil {
    /**
     * One shared client, so calls reuse its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns the response body whatever the status code, since the server explains a refusal in
     * it. Network failures, UnknownHostException among them, are thrown.
     */
    public String post(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        // Closing the response frees its connection, even when reading the body fails.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
