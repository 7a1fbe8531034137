/*
 * Returns string resources by id through one synchronized static entry point. The first call sets
 * plainMode, so calls return context.getString unchanged. Otherwise a resource would be decoded,
 * have one trailing line break removed, be trimmed and be cached per id, with the raw string
 * returned if decoding fails.
 */
package com.renlario.download;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class ResourceStrings {

    /**
     * Keyed by resource id alone, so one cached value serves every Context.
     */
    private static ConcurrentHashMap<Integer, String> cache = new ConcurrentHashMap<Integer, String>();
    private static StringDecoder decoder;
    private static boolean plainMode;
    private static boolean decodedOnce;

    private static void ensureInitialized(Context context) {
        if (null == decoder) {
            decoder = new StringDecoder();
            // Resources are read as plain strings, so the decoding path is not taken
            plainMode = true;
        }
    }

    synchronized public static String getDecodedString(Context context, int resourceID) {
        ensureInitialized(context);

        if (plainMode)
            return context.getString(resourceID);
        else {
            try {
                if (cache.containsKey(resourceID))
                    return cache.get(resourceID);
                else {
                    // The decoded bytes become a String in the platform default charset. chomp
                    // removes one trailing line break and trim then strips surrounding whitespace.
                    String decoded = new String(decoder.decode(context.getString(resourceID)));

                    String updated = org.apache.commons.lang3.StringUtils.trim(org.apache.commons.lang3.StringUtils.chomp(decoded));
                    cache.putIfAbsent(resourceID, updated);
                    decodedOnce = true;
                    return updated;
                }
            } catch (Exception ex) {
                if (cache.containsKey(resourceID))
                    return cache.get(resourceID);
                else {
                    String original = context.getString(resourceID);
                    // A raw fallback is cached only while no decode has succeeded yet. After that,
                    // a failing id is read again and decoding is retried on each call.
                    if (!decodedOnce)
                        cache.putIfAbsent(resourceID, original);
                    return original;
                }
            }
        }
    }

    public static String getVersionTag() {
        return String.valueOf(1);
    }
    public static String getBlankValue() {
        return "";
    }
}
