// Stand-in for the (unserved) extraction library's MediaFormat, written from the app's callers.
package org.b.a.a;

/** A stream's container format. */
public class f {
    private final String suffix;

    public f(String suffix) {
        this.suffix = suffix;
    }

    /** File suffix, e.g. "m4a", "webm", "mp4". */
    public String a() {
        return suffix;
    }
}
