// Stand-in for the (unserved) extraction library's StreamInfoItem, written from the app's callers.
package org.b.a.a.h;

import org.b.a.a.d_2;

/** A video in a result list. */
public class d extends d_2 {
    private final String url, name, thumbnail, uploader;
    private final long duration;

    public d(String url, String name, String thumbnail, String uploader, long duration) {
        this.url = url;
        this.name = name;
        this.thumbnail = thumbnail;
        this.uploader = uploader;
        this.duration = duration;
    }

    @Override
    public d_2.a a() {
        return d_2.a.STREAM;
    }

    public String c() {
        return url;
    }

    public String d() {
        return name;
    }

    public String e() {
        return thumbnail;
    }

    public String f() {
        return uploader;
    }

    /** Duration in seconds, -1 when unknown. */
    public long g() {
        return duration;
    }
}
