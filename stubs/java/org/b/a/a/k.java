// Stand-in for the (unserved) extraction library's StreamingService (YouTube), written from the app's callers.
package org.b.a.a;

/** Creates the extractors. */
public class k {
    /** Search extractor for a query. */
    public org.b.a.a.g.c.a.e a(String query) {
        return new org.b.a.a.g.c.a.e(query);
    }

    /** Channel or user extractor for its URL. */
    public org.b.a.a.a.a_2 b(String url) {
        return new org.b.a.a.a.a_2(withScheme(url));
    }

    /** Playlist extractor for its URL. */
    public org.b.a.a.e.a_2 c(String url) {
        return new org.b.a.a.e.a_2(withScheme(url));
    }

    /** Stream extractor for a watch URL or a bare video id. */
    public org.b.a.a.g.c.a.f d(String urlOrId) {
        return new org.b.a.a.g.c.a.f(urlOrId.indexOf('/') < 0
                ? "http://www.youtube.com/watch?v=" + urlOrId : withScheme(urlOrId));
    }

    static String withScheme(String url) {
        return url.contains("://") ? url : "http://" + url;
    }
}
