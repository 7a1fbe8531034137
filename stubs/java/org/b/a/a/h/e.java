// Stand-in for the (unserved) extraction library's VideoStream, written from the app's callers.
package org.b.a.a.h;

import org.b.a.a.f;

/** A video stream with sound. */
public class e {
    private final String url;
    private final f format;

    public e(String url, f format) {
        this.url = url;
        this.format = format;
    }

    public String b() {
        return url;
    }

    public f c() {
        return format;
    }
}
