// Stand-in for the (unserved) extraction library's ListExtractor, written from the app's callers.
package org.b.a.a;

import org.b.a.a.b.b_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Base of the list extractors: reads pages of stream items through the Downloader. */
public abstract class g_2 {
    /** The first page's address. */
    protected final String url;
    /** The first page, set by b(). */
    protected a_2<org.b.a.a.h.d> first;

    protected g_2(String url) {
        this.url = url;
    }

    /** Fetches the first page. */
    public void b() throws IOException, b_2 {
        first = fetch(url);
    }

    /** Reads one JSON page: {"items":[{url,name,thumbnail,uploader,duration}], "next":url or null}. */
    protected static a_2<org.b.a.a.h.d> fetch(String pageUrl) throws IOException, b_2 {
        try {
            JSONObject page = new JSONObject(i_2.a().a(pageUrl));
            JSONArray items = page.getJSONArray("items");
            List<org.b.a.a.h.d> list = new ArrayList<>();
            for (int n = 0; n < items.length(); n++) {
                JSONObject o = items.getJSONObject(n);
                list.add(new org.b.a.a.h.d(o.getString("url"), o.optString("name"),
                        o.optString("thumbnail"), o.optString("uploader"), o.optLong("duration", -1)));
            }
            return new a_2<>(list, page.isNull("next") ? null : page.getString("next"));
        } catch (JSONException e) {
            throw new b_2("Unreadable page " + pageUrl, e);
        }
    }

    /** A page of items and the next page's address. */
    public static class a_2<T> {
        private final List<T> items;
        private final String next;

        public a_2(List<T> items, String next) {
            this.items = items;
            this.next = next;
        }

        public List<T> b() {
            return items;
        }

        /** Next page URL, null when this is the last page. */
        public String c() {
            return next;
        }
    }
}
