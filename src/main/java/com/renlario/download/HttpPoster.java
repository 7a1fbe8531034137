/*
 * fetch and post share one request path. It opens a connection with the same timeout for connect
 * and read, writes a body only for POST, and reads the whole response as a UTF-8 string. post
 * builds the form body first, so an encoding failure is reported before any connection is opened.
 * The connection is disconnected in a finally whatever the outcome.
 */
package com.renlario.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP GET and form POST through HttpURLConnection (so the JVM proxy settings apply).
 * Every failure reaches the caller as an HttpStatusException: an HTTP status of 400 or more with
 * that status, an I/O failure with status -1.
 */
public class HttpPoster {

    /**
     * In milliseconds, used for both connect and read, so a slow server may take up to 15 s to
     * connect and then up to 15 s between reads.
     */
    private static final int TIMEOUT = 15000;

    /**
     * An HTTP error status, or -1 for an I/O failure without one.
     */
    public static class HttpStatusException extends Exception {
        private final int statusCode;

        public HttpStatusException(int statusCode, String message, Throwable cause) {
            super(message, cause);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    public static String fetch(String url) throws HttpStatusException {
        return request(url, null);
    }

    /**
     * Sends params as an application/x-www-form-urlencoded UTF-8 body.
     */
    public static String post(String url, Map<String, String> params) throws HttpStatusException {
        StringBuilder body = new StringBuilder();
        byte[] bytes;
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // An ampersand goes only between pairs, so {a=1, b=x y} becomes a=1&b=x+y, in the
                // map's iteration order.
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as an empty one, so a pair with a null value becomes a=.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            bytes = body.toString().getBytes("UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException, so an encoding failure is reported
            // as status -1, the same as a network failure.
            throw new HttpStatusException(-1, e.toString(), e);
        }
        return request(url, bytes);
    }

    private static String request(String url, byte[] postBody) throws HttpStatusException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Writing the body and closing its stream sends the request before the status is
                // read.
                OutputStream out = connection.getOutputStream();
                out.write(postBody);
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses below 400, such as 204 or a 3xx that was not followed, count as success,
            // and their body is returned.
            if (status >= 400) {
                // Thrown inside the try but not an IOException, so it passes the catch below with
                // its status intact.
                throw new HttpStatusException(status, status + " " + url, null);
            }
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            // Timeouts, refused connections and malformed URLs all end up here as status -1.
            throw new HttpStatusException(-1, e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Bytes are collected before decoding, so a multibyte UTF-8 character split across two
            // reads still decodes correctly.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails part way.
            in.close();
        }
    }
}
