// Stand-in for the (unserved) extraction library's AudioStream, written from the app's callers.
package org.b.a.a.h;

import org.b.a.a.f;

/** An audio-only stream. */
public class a_2 {
    private final String url;
    private final int bitrate;
    private final f format;

    public a_2(String url, int bitrate, f format) {
        this.url = url;
        this.bitrate = bitrate;
        this.format = format;
    }

    /** Average bitrate in kbit/s. */
    public int a() {
        return bitrate;
    }

    public String b() {
        return url;
    }

    public f c() {
        return format;
    }
}
