/*
 * DataSource.Factory for ExoPlayer that wraps a fresh source from a base factory inside a
 * DefaultDataSource, which chooses a source by URI scheme and uses the base source for network
 * URIs. By default the base is an HttpDataSourceFactory given the same listener, so that listener
 * is attached both to the inner HTTP source and to the outer DefaultDataSource.
 */
package com.renlario.download;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class MediaSourceFactory implements DataSource.Factory {

    private final Context appContext;
    private final DataSource.Factory sourceFactory;
    private final TransferListener dataListener;

    public MediaSourceFactory(Context context, String userAgent, TransferListener listener) {
        this(context, listener, new HttpDataSourceFactory(userAgent, listener));
    }

    public MediaSourceFactory(Context context, TransferListener listener, DataSource.Factory baseFactory) {
        // Keeps the application context rather than the caller's, so a long-lived factory does not
        // hold on to an Activity.
        this.appContext = context.getApplicationContext();
        this.dataListener = listener;
        this.sourceFactory = baseFactory;
    }

    public DefaultDataSource createSource() {
        // Each call asks the base factory for a new source, so every DefaultDataSource has its own
        // inner source.
        DefaultDataSource dataSource = new DefaultDataSource(this.appContext, this.sourceFactory.createDataSource());
        if (this.dataListener != null) {
            dataSource.addTransferListener(this.dataListener);
        }
        return dataSource;
    }

    @Override
    public DataSource createDataSource() {
        return createSource();
    }
}
