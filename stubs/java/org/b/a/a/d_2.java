// Stand-in for the (unserved) extraction library's InfoItem, written from the app's callers.
package org.b.a.a;

/** One search or list result. */
public abstract class d_2 {
    public enum a { STREAM, PLAYLIST, CHANNEL }

    /** The item's type. */
    public abstract a a();
}
