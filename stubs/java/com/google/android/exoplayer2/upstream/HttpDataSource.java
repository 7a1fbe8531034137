/** Stand-in for ExoPlayer 2.9's HttpDataSource (not served), written from the app's callers. */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    abstract class BaseFactory implements Factory {

        /**
         * ExoPlayer's BaseFactory also exposes this through getDefaultRequestProperties(); here it
         * is reached only through createDataSourceInternal.
         */
        private final RequestProperties defaultRequestProperties = new RequestProperties();

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** Request headers sent with every request. */
    final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();

        public synchronized void set(String name, String value) {
            properties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(properties);
        }
    }

    class HttpDataSourceException extends IOException {

        public HttpDataSourceException(String message) {
            super(message);
        }
    }
}
