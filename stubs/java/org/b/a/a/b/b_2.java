// Stand-in for the (unserved) extraction library's ExtractionException, written from the app's callers.
package org.b.a.a.b;

/** An answer the extractors could not read, or an unknown service. */
public class b_2 extends Exception {
    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
