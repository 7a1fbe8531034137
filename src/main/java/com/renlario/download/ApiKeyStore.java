package com.renlario.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * API keys for the HTTP search, persisted in their own preferences: the keys, and the keys taken
 * out of use. The preferences are kept from the first call that has a Context, so block and
 * release need none.
 */
public class ApiKeyStore {

    private static final String PREFS_NAME = "api_keys";
    private static final String KEYS = "keys";
    private static final String BLOCKED = "blocked";
    private static SharedPreferences prefs;

    private static SharedPreferences prefs(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static synchronized void addKey(Context context, String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        Set<String> keys = new HashSet<>(prefs(context).getStringSet(KEYS, new HashSet<String>()));
        keys.add(key);
        prefs.edit().putStringSet(KEYS, keys).apply();
    }

    /**
     * The first key (in sorted order) that is not blocked, or null when there is none.
     */
    public static synchronized String get(Context context) {
        Set<String> blocked = prefs(context).getStringSet(BLOCKED, new HashSet<String>());
        for (String key : new TreeSet<>(prefs.getStringSet(KEYS, new HashSet<String>()))) {
            if (!blocked.contains(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Takes the key out of use until it is released.
     */
    public static synchronized void block(String key) {
        setBlocked(key, true);
    }

    /**
     * Marks the key good again.
     */
    public static synchronized void release(String key) {
        setBlocked(key, false);
    }

    private static void setBlocked(String key, boolean block) {
        if (key == null || prefs == null) {
            return;
        }
        Set<String> blocked = new HashSet<>(prefs.getStringSet(BLOCKED, new HashSet<String>()));
        if (block ? blocked.add(key) : blocked.remove(key)) {
            prefs.edit().putStringSet(BLOCKED, blocked).apply();
        }
    }
}
