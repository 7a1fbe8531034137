// Stand-in for the (unserved) extraction library's YoutubeSearchExtractor, written from the app's callers.
package org.b.a.a.g.c.a;

import org.b.a.a.b.b_2;
import org.b.a.a.d_2;
import org.b.a.a.g_2;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/** Search results, page 1 from b(), later pages by the page's next URL. */
public class e extends g_2 {
    public e(String query) {
        super(encode(query));
    }

    private static String encode(String query) {
        try {
            return "http://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8") + "&page=1";
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The first page, after b(). */
    public g_2.a_2<d_2> k() {
        return new g_2.a_2<d_2>(new ArrayList<d_2>(first.b()), first.c());
    }

    /** The page at nextPageUrl; an empty last page when there is none. */
    public g_2.a_2<d_2> a(String nextPageUrl) throws IOException, b_2 {
        if (nextPageUrl == null || nextPageUrl.isEmpty()) {
            return new g_2.a_2<d_2>(new ArrayList<d_2>(), null);
        }
        g_2.a_2<org.b.a.a.h.d> page = fetch(nextPageUrl);
        return new g_2.a_2<d_2>(new ArrayList<d_2>(page.b()), page.c());
    }
}
