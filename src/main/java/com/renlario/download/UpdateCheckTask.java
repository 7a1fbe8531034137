/*
 * Checks a remote info endpoint on an AsyncTask and applies the JSON reply to SharedPreferences
 * and to an UpdateListener. onPreExecute reads the last-check time and the interval to set the
 * cached, stale and firstRun flags. fetchInfo runs on the worker thread and either reuses the
 * stored response or posts app and counter fields through HttpPoster. handleResponse runs on the
 * UI thread, stores the reply, applies each optional JSON key in its own try block and calls the
 * listener callbacks. onCheckStarted is called first, and onCheckFinished is reached even when no
 * response arrived.
 */
package com.renlario.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.renlario.mzy.R;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckTask extends android.os.AsyncTask {

    private Context context;
    private SharedPreferences prefs;
    private UpdateListener listener;
    /**
     * True when the last check falls inside the refresh interval and no forced check is pending;
     * fetchInfo then reuses the stored reply, and handleResponse leaves the timestamp and counters
     * untouched.
     */
    private boolean cached;
    /**
     * True on a first run or when the last check is more than 24 hours old; it adds one extra
     * field to the request.
     */
    private boolean stale;
    /**
     * True only when no last-check time was stored.
     */
    private boolean firstRun;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchInfo(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);
    }

    UpdateCheckTask(Context context, UpdateListener listener) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        try {
            listener.onCheckStarted();
            // The default of 0 marks a device that has never completed a check.
            long last = prefs.getLong(ResourceStrings.getDecodedString(context, R.string.string_lastcheck_name), 0);
            if (last == 0) {
                stale = true;
                firstRun = true;
            } else {
                // The interval is in minutes and is clamped to 60..1440, one hour to one day; for
                // example, a stored value of 30 becomes 60.
                int interval = prefs.getInt(ResourceStrings.getDecodedString(context, R.string.interval_key_update), 60);
                if (interval > 1440) {
                    interval = 1440;
                } else if (interval < 60) {
                    interval = 60;
                }
                boolean force = MainActivity.isUpdateForced(context);

                // A forced check deletes the stored reply and makes cached false below, so
                // fetchInfo goes to the server.
                if (force) {
                    prefs.edit().remove(ResourceStrings.getDecodedString(context, R.string.latest_info_response)).apply();
                }
                // For example, an interval of 60 gives 3,600,000 ms, so a check made 30 minutes
                // ago counts as cached. At most 1440 * 60 * 1000 = 86,400,000, which fits in an
                // int.
                cached = (last > System.currentTimeMillis() - (interval * 60 * 1000) && !force);
                // stale is set independently of cached, so a reply can be both cached and stale
                // only if the interval exceeds a day, which the clamp prevents.
                stale = (last < System.currentTimeMillis() - (24 * 60 * 60 * 1000));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception only stale is cleared; cached and firstRun keep whatever was set
            // before the failure, which defaults to false.
            stale = false;
        }
        super.onPreExecute();
    }

    protected String fetchInfo(Object... params) {
        // When the stored reply is missing or empty, the cached path falls through to a network
        // request.
        if (cached) {
            String cachedResponse = prefs.getString(ResourceStrings.getDecodedString(context, R.string.latest_info_response), null);
            if (cachedResponse != null && !cachedResponse.isEmpty()) {
                return cachedResponse;
            }
        }

        try {
            Map<String, String> map = new HashMap<>();
            // This inner try means that a failure while filling the map still sends whatever
            // fields were added before it.
            try {
                map.put(ResourceStrings.getDecodedString(context, R.string.string_p_name), context.getPackageName());
                map.put(ResourceStrings.getDecodedString(context, R.string.string_o_name), ResourceStrings.getVersionTag());
                map.put(ResourceStrings.getDecodedString(context, R.string.string_v_name), String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
                try {
                    map.put(ResourceStrings.getDecodedString(context, R.string.string_a_name), String.valueOf(Build.VERSION.SDK_INT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The err and scc counters, like lnc below, are read from preferences here and
                    // reset to 0 by handleResponse after a fresh reply.
                    map.put(ResourceStrings.getDecodedString(context, R.string.string_err_name), String.valueOf(prefs.getInt(ResourceStrings.getDecodedString(context, R.string.string_err_name), 0)));
                    map.put(ResourceStrings.getDecodedString(context, R.string.string_scc_name), String.valueOf(prefs.getInt(ResourceStrings.getDecodedString(context, R.string.string_scc_name), 0)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (stale) {
                    // The stale and firstRun flags send the same string_1_name resource value
                    // under different keys.
                    map.put(ResourceStrings.getDecodedString(context, R.string.string_d_name), ResourceStrings.getDecodedString(context, R.string.string_1_name));
                }
                if (firstRun) {
                    map.put(ResourceStrings.getDecodedString(context, R.string.string_f_name), ResourceStrings.getDecodedString(context, R.string.string_1_name));
                }
                try {
                    map.put(ResourceStrings.getDecodedString(context, R.string.string_lnc_name), String.valueOf(prefs.getInt(ResourceStrings.getDecodedString(context, R.string.string_lnc_name), 0)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception here returns null, which handleResponse treats as no response.
            return HttpPoster.post(ResourceStrings.getDecodedString(context, R.string.ayrovo_info_url_string), map);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void handleResponse(String response) {
        if (response != null) {
            try {
                // Only a freshly fetched reply rewrites the stored copy and the last-check time
                // and zeroes the three counters, so the interval is measured from the last real
                // fetch.
                if (!cached) {
                    try {
                        prefs.edit().putString(ResourceStrings.getDecodedString(context, R.string.latest_info_response), response).putLong(ResourceStrings.getDecodedString(context, R.string.string_lastcheck_name), System.currentTimeMillis()).putInt(ResourceStrings.getDecodedString(context, R.string.string_err_name), 0).putInt(ResourceStrings.getDecodedString(context, R.string.string_scc_name), 0).putInt(ResourceStrings.getDecodedString(context, R.string.string_lnc_name), 0).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // ResponseStore receives every non-null reply, whether cached or fresh.
                    ResponseStore.save(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If parsing fails here, every key below is skipped, but onCheckFinished is still
                // called.
                JSONObject rJson = new JSONObject(response);

                try {
                    if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_n_name))) {
                        JSONArray resVals = rJson.getJSONArray(ResourceStrings.getDecodedString(context, R.string.string_n_name));
                        int[] rVals = new int[resVals.length()];
                        for (int i = 0; i < resVals.length(); i++) {
                            rVals[i] = resVals.getInt(i);
                        }
                        // An empty array leaves ResponseCodes.codes unchanged.
                        if (rVals.length > 0) {
                            ResponseCodes.codes = rVals;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (rJson.has(ResourceStrings.getDecodedString(context, R.string.interval_key_update))) {
                        int interval = rJson.getInt(ResourceStrings.getDecodedString(context, R.string.interval_key_update));
                        // Only the upper bound is applied here; values below 60 are raised to 60
                        // when onPreExecute reads them.
                        interval = interval > 1440 ? 1440 : interval;
                        prefs.edit().putInt(ResourceStrings.getDecodedString(context, R.string.interval_key_update), interval).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (rJson.has(ResourceStrings.getDecodedString(context, R.string.dmca_ids_key))) {
                        JSONArray vidIds = rJson.getJSONArray(ResourceStrings.getDecodedString(context, R.string.dmca_ids_key));
                        prefs.edit().putString(ResourceStrings.getDecodedString(context, R.string.dmca_ids_key), vidIds.toString()).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (rJson.has(ResourceStrings.getDecodedString(context, R.string.y_api_key_remote))) {
                        JSONArray keys = rJson.getJSONArray(ResourceStrings.getDecodedString(context, R.string.y_api_key_remote));
                        for (int i = 0; i < keys.length(); i++) {
                            // A non-string entry throws ClassCastException, which the catch below
                            // handles, so the keys before it stay added and the rest are skipped.
                            ApiKeyStore.addKey(context, (String) keys.get(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_site_p_name))) {
                        prefs.edit().putString(ResourceStrings.getDecodedString(context, R.string.string_site_p_name), rJson.getString(ResourceStrings.getDecodedString(context, R.string.string_site_p_name))).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (rJson.has(ResourceStrings.getDecodedString(context, R.string.id_string_name))) {
                        prefs.edit().putString(ResourceStrings.getDecodedString(context, R.string.id_string_name), rJson.getString(ResourceStrings.getDecodedString(context, R.string.id_string_name))).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_link_name))) {
                        prefs.edit().putString(ResourceStrings.getDecodedString(context, R.string.string_link_name), rJson.getString(ResourceStrings.getDecodedString(context, R.string.string_link_name))).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // recent stays false when the limit key is absent, which lets onPackageAvailable
                // run.
                boolean recent = false;
                try {
                    try {
                        if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_limit_name))) {
                            recent = rJson.getBoolean(ResourceStrings.getDecodedString(context, R.string.string_limit_name));
                            prefs.edit().putBoolean(ResourceStrings.getDecodedString(context, R.string.string_limit_name), recent).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_litr_name))) {
                            boolean limitReturn = rJson.getBoolean(ResourceStrings.getDecodedString(context, R.string.string_litr_name));
                            prefs.edit().putBoolean(ResourceStrings.getDecodedString(context, R.string.string_litr_name), limitReturn).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_p_name))) {
                            String pkg = rJson.getString(ResourceStrings.getDecodedString(context, R.string.string_p_name)).trim().toLowerCase(Locale.ENGLISH);
                            // optString yields an empty string for a missing link, which
                            // sanitizeUrl turns into the blank value.
                            String link = sanitizeUrl(rJson.optString(ResourceStrings.getDecodedString(context, R.string.string_link_name)).trim());
                            try {
                                // The package name is stored whether or not recent suppresses the
                                // callback.
                                prefs.edit().putString(ResourceStrings.getDecodedString(context, R.string.prefs_packages_string_name), pkg).apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!recent) {
                                // forced and latest are true only when their keys exist and hold
                                // true; a non-boolean value throws JSONException, and the callback
                                // is then skipped.
                                listener.onPackageAvailable(pkg, rJson.has(ResourceStrings.getDecodedString(context, R.string.string_f_name)) && rJson.getBoolean(ResourceStrings.getDecodedString(context, R.string.string_f_name)), rJson.has(ResourceStrings.getDecodedString(context, R.string.string_o_name)) && rJson.getBoolean(ResourceStrings.getDecodedString(context, R.string.string_o_name)), link);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_ad_name))) {
                            JSONObject ad = rJson.getJSONObject(ResourceStrings.getDecodedString(context, R.string.string_ad_name));
                            // All four ad fields must be present, or no ad is shown.
                            if (ad.has(ResourceStrings.getDecodedString(context, R.string.id_string_name)) && ad.has(ResourceStrings.getDecodedString(context, R.string.string_title_name)) && ad.has(ResourceStrings.getDecodedString(context, R.string.string_text_name)) && ad.has(ResourceStrings.getDecodedString(context, R.string.string_url_name))) {
                                listener.showAd(ad.getInt(ResourceStrings.getDecodedString(context, R.string.id_string_name)), ad.getString(ResourceStrings.getDecodedString(context, R.string.string_title_name)), ad.getString(ResourceStrings.getDecodedString(context, R.string.string_text_name)), ad.getString(ResourceStrings.getDecodedString(context, R.string.string_url_name)));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (rJson.has(ResourceStrings.getDecodedString(context, R.string.string_ann_name))) {
                            listener.showAnnouncement(rJson.getString(ResourceStrings.getDecodedString(context, R.string.string_ann_name)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for a null response as well, so listeners always see a finish after a start.
        listener.onCheckFinished();
        super.onPostExecute(response);
    }

    public interface UpdateListener {
        void onCheckStarted();

        void onCheckFinished();

        void onPackageAvailable(String packageName, boolean forced, boolean latest, String downloadLink);

        void showAd(int id, String title, String text, String link);

        void showAnnouncement(String text);
    }

    /**
     * Returns the input only when it parses as a URL and converts to a URI; otherwise it returns
     * ResourceStrings.getBlankValue(). For example, "not a url" has no protocol, so new URL throws
     * MalformedURLException and the blank value comes back.
     */
    private String sanitizeUrl(String string) {
        try {
            if (string == null || string.isEmpty()) {
                return ResourceStrings.getBlankValue();
            }
            new URL(string).toURI();
            return string;
        } catch (URISyntaxException | MalformedURLException e) {
            return ResourceStrings.getBlankValue();
        }
    }
}
