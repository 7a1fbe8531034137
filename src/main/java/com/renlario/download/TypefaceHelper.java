package com.renlario.download;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, each loaded once.
 */
public class TypefaceHelper {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * The typeface for the asset path name, or null when it cannot be loaded (also cached).
     */
    public static synchronized Typeface getTypeface(Context context, String name) {
        if (!cache.containsKey(name)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cache.put(name, typeface);
        }
        return cache.get(name);
    }
}
