package com.renlario.download;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The extraction library's Downloader, backed by OkHttp. init builds the client and the one
 * instance that get and getInstance return (null before init).
 */
public class OkHttpHolder implements org.b.a.a.c {
    private static OkHttpHolder instance;
    private final OkHttpClient client;

    private OkHttpHolder(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpHolder init(OkHttpClient.Builder builder) {
        instance = new OkHttpHolder(builder.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build());
        return instance;
    }

    public static OkHttpHolder get() {
        return instance;
    }

    public static OkHttpHolder getInstance() {
        return instance;
    }

    /**
     * GETs url and returns the body; a non-2xx answer throws org.b.a.a.c.a with its status code.
     */
    @Override
    public String a(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new org.b.a.a.c.a(response.code(), url);
            }
            return response.body().string();
        }
    }
}
