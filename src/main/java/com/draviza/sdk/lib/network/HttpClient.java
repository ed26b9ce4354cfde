package com.draviza.sdk.lib.network;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous requests to the SDK backend. Params become a JSON body sent by POST; without params
 * the request is a GET. The token goes in the Authorization header, and every header put here is
 * sent with each request.
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final HttpClient INSTANCE = new HttpClient();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private final Map<String, String> headers = new LinkedHashMap<>();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public Response request(String url, Map<String, String> params, String token) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        synchronized (headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (token != null) {
            builder.header("Authorization", token);
        }
        if (params != null) {
            builder.post(RequestBody.create(JSON, new JSONObject(params).toString()));
        }
        return client.newCall(builder.build()).execute();
    }

    public void put(String header, String value) {
        synchronized (headers) {
            headers.put(header, value == null ? "" : value);
        }
    }

    /** Cancels every request under way. */
    public void cancel() {
        client.dispatcher().cancelAll();
    }
}
