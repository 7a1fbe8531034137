// Stand-in for the (unserved) extraction library's Downloader, written from the app's callers.
package org.b.a.a;

import java.io.IOException;

/** Fetches pages for the extractors; the app's OkHttpHolder implements it. */
public interface c {
    /** GETs url and returns the body; a non-2xx answer throws {@link a}. */
    String a(String url) throws IOException;

    /** A non-2xx HTTP answer. */
    class a extends IOException {
        public final int code;

        public a(int code, String url) {
            super("HTTP " + code + " for " + url);
            this.code = code;
        }
    }
}
