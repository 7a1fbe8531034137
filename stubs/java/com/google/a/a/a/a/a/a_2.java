// Stand-in for the (unserved) desugaring runtime's ThrowableExtension, written from the app's callers.
package com.google.a.a.a.a.a;

/** Prints a caught exception. */
public class a_2 {
    public static void a(Throwable t) {
        t.printStackTrace();
    }
}
