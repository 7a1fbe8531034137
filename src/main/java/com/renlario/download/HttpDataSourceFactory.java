/*
 * ExoPlayer HttpDataSource factory that builds CustomHttpDataSource instances with a fixed user
 * agent, connect and read timeouts, and cross-protocol redirect flag. It attaches the optional
 * TransferListener to each new source. The base factory calls createDataSourceInternal with its
 * default request properties, which are passed to every source built.
 */
package com.renlario.download;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class HttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final boolean crossProtocolRedirects;
    private final int readTimeout;
    private final int connectTimeout;
    private final String userAgent;
    private final TransferListener transferListener;

    /**
     * Defaults to 8000 ms for both the connect and read timeouts, and does not follow redirects
     * that switch between http and https.
     */
    public HttpDataSourceFactory(String userAgent, TransferListener listener) {
        this(userAgent, listener, 8000, 8000, false);
    }

    public HttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.transferListener = listener;
        this.connectTimeout = connectTimeoutMillis;
        this.readTimeout = readTimeoutMillis;
        this.crossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return buildDataSource(defaultRequestProperties);
    }

    /**
     * A new source is built on every call, so sources share configuration but no connection state.
     */
    protected CustomHttpDataSource buildDataSource(HttpDataSource.RequestProperties defaultRequestProperties) {
        CustomHttpDataSource dataSource = new CustomHttpDataSource(this.userAgent, null, this.connectTimeout, this.readTimeout, this.crossProtocolRedirects, defaultRequestProperties);
        // A null listener is allowed; the source is then returned with no listener attached.
        if (this.transferListener != null) {
            dataSource.addTransferListener(this.transferListener);
        }
        return dataSource;
    }
}
