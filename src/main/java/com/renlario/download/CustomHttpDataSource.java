/*
 * Serves the player's HTTP reads over HttpURLConnection. open turns a watch link into a stream
 * address first, then follows redirects by hand with one connection per hop until a response that
 * is not a followed redirect arrives. It leaves connection, inputStream and uri set for read and
 * getUri, and close releases them, so read needs a successful open first. The default request
 * properties are copied onto every hop, and the User-Agent set after them replaces any User-Agent
 * among them.
 */
package com.renlario.download;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The player's HTTP source. A watch link (QueueItem hands those to the player) is first turned into
 * its audio stream address through AudioUrlResolver.
 */
public class CustomHttpDataSource implements HttpDataSource {

    /**
     * Caps the hops. Once 20 redirects have been followed, a further 3xx is not followed, falls
     * through to the status check and fails as a non-2xx response.
     */
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final HttpDataSource.RequestProperties defaultRequestProperties;
    private final List<TransferListener> transferListeners = new ArrayList<>();
    /**
     * State of the current open. It is replaced on each redirect hop and cleared by close, so one
     * instance serves one open at a time.
     */
    private HttpURLConnection connection;
    private InputStream inputStream;
    private Uri uri;

    /**
     * contentTypePredicate is not used (the player passes null).
     */
    public CustomHttpDataSource(String userAgent, Object contentTypePredicate, int connectTimeoutMillis,
                                int readTimeoutMillis, boolean allowCrossProtocolRedirects,
                                HttpDataSource.RequestProperties defaultRequestProperties) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        transferListeners.add(transferListener);
    }

    /**
     * Same-protocol redirects are always followed, cross-protocol ones only when allowed. A status
     * outside 2xx after that throws HttpDataSourceException. Returns the length, or -1.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String address = dataSpec.uri.toString();
        // Only addresses containing watch?v= go through the resolver, and any other address is
        // requested as given. A null from the resolver fails the open before any connection is
        // made.
        if (address.contains("watch?v=")) {
            address = AudioUrlResolver.resolveAudioUrl(address);
            if (address == null) {
                throw new HttpDataSourceException("No audio stream for " + dataSpec.uri);
            }
        }
        URL url = new URL(address);
        // The loop only continues on an accepted redirect, and every other path returns or throws,
        // so the counter counts the hops actually followed.
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            // Automatic following is off so that each Location can be checked against
            // allowCrossProtocolRedirects below.
            connection.setInstanceFollowRedirects(false);
            if (defaultRequestProperties != null) {
                for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without Location, one past the cap, or a refused cross-protocol one is not
            // followed, so it keeps its 3xx code and is thrown below as non-2xx.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                // Resolved against the current URL, so a relative Location such as /a/b keeps the
                // host and protocol of url.
                URL next = new URL(url, location);
                if (allowCrossProtocolRedirects || next.getProtocol().equals(url.getProtocol())) {
                    connection.disconnect();
                    url = next;
                    continue;
                }
            }
            // Records the address after all redirects, so getUri reports where the data came from,
            // even when the status then fails.
            uri = Uri.parse(url.toString());
            if (code < 200 || code >= 300) {
                // Disconnects before throwing, so a failed open leaves no connection or stream
                // behind.
                close();
                throw new HttpDataSourceException("Response code " + code + " for " + url);
            }
            inputStream = connection.getInputStream();
            // getContentLength returns -1 when the server sends no length, or when the length is
            // larger than Integer.MAX_VALUE.
            return connection.getContentLength();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Passes straight to the stream, so the end of data comes back as -1, just as the stream
        // reports it.
        return inputStream.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // The finally clears both fields even when closing the stream throws, so a later open or
        // close starts from nothing.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
