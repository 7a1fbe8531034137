// Stand-in for the (unserved) extraction library's Localization, written from the app's callers.
package org.b.a.a.i;

/** Country and language the extractors were set up with. */
public class a_2 {
    public final String country;
    public final String language;

    public a_2(String country, String language) {
        this.country = country;
        this.language = language;
    }
}
