/** Stand-in for ExoPlayer 2.9's DefaultDataSource (not served), written from the app's callers. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads file:// URIs and plain paths itself; hands every other URI to the base data source. */
public final class DefaultDataSource implements DataSource {

    private final DataSource baseDataSource;
    private final List<TransferListener> transferListeners = new ArrayList<>();
    private FileInputStream file;
    private Uri uri;

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        transferListeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // Only file and schemeless URIs are read locally here; ExoPlayer's DefaultDataSource also
        // reads asset, content and raw-resource URIs itself instead of passing them to the base
        // source.
        if (TextUtils.isEmpty(uri.getScheme()) || "file".equals(uri.getScheme())) {
            File path = new File(uri.getPath());
            file = new FileInputStream(path);
            return path.length();
        }
        return baseDataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return file != null ? file.read(buffer, offset, readLength) : baseDataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return file != null ? uri : baseDataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        } else {
            baseDataSource.close();
        }
    }
}
