// Stand-in for the (unserved) extraction library's PlaylistExtractor, written from the app's callers.
package org.b.a.a.e;

import org.b.a.a.g_2;
import org.b.a.a.h.d;

/** Lists a playlist's streams. */
public class a_2 extends g_2 {
    public a_2(String url) {
        super(url);
    }

    /** The first page, after b(). */
    public g_2.a_2<d> k() {
        return first;
    }
}
