// Stand-in for the (unserved) extraction library's entry point, written from the app's callers.
package org.b.a.a;

import org.b.a.a.b.b_2;
import org.b.a.a.i.a_2;

/** Holds the Downloader and localization given at init and hands out the one service. */
public class i_2 {
    private static c downloader;
    private static a_2 localization;

    /** The Downloader given at init, null before. */
    public static c a() {
        return downloader;
    }

    public static void a(c d, a_2 l) {
        downloader = d;
        localization = l;
    }

    /** Service 0 (YouTube); any other id is unknown. */
    public static k a(int serviceId) throws b_2 {
        if (serviceId != 0) throw new b_2("Unknown service " + serviceId, null);
        return new k();
    }
}
