/*
 * Adapts an OkHttp client to Picasso's Downloader interface so images load through an OkHttp disk
 * cache. The public constructors chain down to the one taking a client, which also keeps that
 * client's cache for shutdown. load turns Picasso's network-policy bits into an OkHttp
 * CacheControl, runs the request synchronously on the calling thread, and wraps the body stream
 * for Picasso.
 */
package com.renlario.download;

import android.content.Context;
import android.net.Uri;

import com.renlario.mzy.R;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class OkHttpDownloader implements Downloader {
    private final Call.Factory client;
    private final Cache cache;

    /**
     * Creates the folder under the application cache directory on first use; an existing folder is
     * reused as it is.
     */
    private static File getCacheDirectory(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), ResourceStrings.getDecodedString(context, R.string.picasso_cache_dir));
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    /**
     * Create new downloader that caches in the application's cache directory.
     */
    public OkHttpDownloader(final Context context, final long maxSize) {
        this(getCacheDirectory(context), maxSize);
    }

    /**
     * Create new downloader that caches in the given directory.
     */
    public OkHttpDownloader(final File cacheDir, final long maxSize) {
        this(OkHttpDownloader.buildClient(cacheDir, maxSize));
    }

    private static OkHttpClient buildClient(final File cacheDir, final long maxSize) {
        return new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, maxSize))
                .build();
    }

    /**
     * Create a new downloader that uses the specified OkHttp instance.
     */
    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
        // cache() is null for a client built without a cache, and shutdown then does nothing.
        this.cache = client.cache();
    }

    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        // A policy of 0 leaves cacheControl null, so OkHttp's normal cache rules apply.
        // Offline-only forces a cache read. Otherwise, each missing read or write permission adds
        // noCache or noStore. For example, a policy that forbids reading but allows writing gets
        // noCache only, so the answer is revalidated with the server and still stored.
        CacheControl cacheControl = null;
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    cacheBuilder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    cacheBuilder.noStore();
                }
                cacheControl = cacheBuilder.build();
            }
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(uri.toString());
        if (cacheControl != null) {
            requestBuilder.cacheControl(cacheControl);
        }

        okhttp3.Response response = client.newCall(requestBuilder.build()).execute();
        int responseCode = response.code();
        // Any status of 300 or above is an error, including a redirect OkHttp did not follow. The
        // body is closed before throwing so the connection is released.
        if (responseCode >= 300) {
            response.body().close();

            throw new Downloader.ResponseException(responseCode + response.message(), networkPolicy, responseCode);
        }

        // A cache response is present when the disk cache supplied any part of the answer.
        boolean fromCache = response.cacheResponse() != null;
        ResponseBody responseBody = response.body();
        // The stream is left open for Picasso to read; contentLength is -1 when the length is
        // unknown.
        return new Downloader.Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }

    /**
     * Closes the disk cache, if any; a failure to close is ignored.
     */
    @Override
    public void shutdown() {
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }
}
