// Stand-in for the (unserved) extraction library's YoutubeStreamExtractor, written from the app's callers.
package org.b.a.a.g.c.a;

import org.b.a.a.b.b_2;
import org.b.a.a.h.a_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A video's audio and video streams, read from its watch page. */
public class f {
    private final String url;
    private final List<a_2> audio = new ArrayList<>();
    private final List<org.b.a.a.h.e> video = new ArrayList<>();

    public f(String url) {
        this.url = url;
    }

    /** Fetches the watch page: {"audio":[{url,bitrate,format}], "video":[{url,resolution,format}]}. */
    public void b() throws IOException, b_2 {
        try {
            JSONObject page = new JSONObject(org.b.a.a.i_2.a().a(url));
            JSONArray list = page.optJSONArray("audio");
            for (int n = 0; list != null && n < list.length(); n++) {
                JSONObject o = list.getJSONObject(n);
                audio.add(new a_2(o.getString("url"), o.optInt("bitrate"), new org.b.a.a.f(o.optString("format"))));
            }
            list = page.optJSONArray("video");
            for (int n = 0; list != null && n < list.length(); n++) {
                JSONObject o = list.getJSONObject(n);
                video.add(new org.b.a.a.h.e(o.getString("url"), new org.b.a.a.f(o.optString("format"))));
            }
        } catch (JSONException e) {
            throw new b_2("Unreadable watch page " + url, e);
        }
    }

    /** Audio streams, after b(). */
    public List<a_2> k() {
        return audio;
    }

    /** Video (with sound) streams, after b(). */
    public List<org.b.a.a.h.e> l() {
        return video;
    }
}
