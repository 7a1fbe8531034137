/** Stand-in for ExoPlayer 2.9's ExtractorMediaSource (not served), written from the app's callers. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private ExtractorMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    /** The player's "playing": opens the uri through a new data source, reads up to 64 KB, closes. */
    public void load() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while (total < 65536 && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                total += read;
            }
        } finally {
            dataSource.close();
        }
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** setExtractorsFactory: nothing is parsed here. */
        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            // Ignores its argument and returns this; ExoPlayer's factory uses the extractors to
            // parse media, while load() here only reads up to 64 KB and discards it.
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory, uri);
        }
    }
}
