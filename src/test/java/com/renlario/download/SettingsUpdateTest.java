/*
 * Robolectric tests for the settings bottom sheet and for the info request the app sends at start.
 * The answer to that request drives stored settings, the update, announcement and ad dialogs, and
 * the update download. The harness server's JSON "info" object is saved as text once, in a static
 * field, and rebuilt after every test, so each test can change its fields with server.set without
 * affecting later tests. The helpers find preference rows by title, dialogs by message text, and
 * the bodies of POSTs to the info URL. acceptUpdate presses the positive button of the update
 * dialog, whose message is the package name, then waits for either a started activity or a toast.
 */
package com.renlario.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.renlario.mzy.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsUpdateTest extends AppHarness {

    /**
     * Static because JUnit builds a new instance for each test; it keeps the server's info text as
     * first seen, before that first test's body changed anything.
     */
    static String info;
    SharedPreferences prefs;

    @Before
    public void freshProcess() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The null check captures the snapshot only once, so a later test never records an answer
        // that an earlier test altered.
        if (info == null)
            info = server.data().get("info").toString();
    }

    @After
    public void restore() throws Exception {
        // The JSON is parsed again from the saved text on every restore, so no test receives an
        // object that a previous test mutated; this also undoes badOrMissingAnswerChangesNothing
        // replacing info with a plain string.
        server.data().put("info", new JSONObject(info));
    }

    SettingsFragment openSettings(MainActivity activity) throws Exception {
        // The sheet is looked up by its "Settings" tag once pump has run; the cast result is null
        // if no fragment with that tag was added.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        pump();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    static PreferenceFragmentCompat list(SettingsFragment sheet) {
        // The preference list is a child fragment of the sheet, held in the
        // R.id.setting_content_mn container.
        return (PreferenceFragmentCompat) sheet.getChildFragmentManager().findFragmentById(R.id.setting_content_mn);
    }

    /** Clicks the rows of the preference list that show these titles. */
    static void click(SettingsFragment sheet, String... titles) {
        RecyclerView rv = list(sheet).getListView();
        // Measuring and laying out with an exact 1080 by 6000 size makes the RecyclerView create
        // its rows; a row lying below 6000 pixels would not be a child and would be skipped.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = (TextView) rv.getChildAt(i).findViewById(android.R.id.title);
            // Titles must match exactly; a title that matches no row is ignored without failing,
            // and rows without an android.R.id.title view are skipped.
            if (t != null && Arrays.asList(titles).contains(t.getText().toString()))
                rv.getChildAt(i).performClick();
        }
    }

    static String field(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.search_field)).getText().toString();
    }

    /** The shown dialog with this message, or null. */
    static Dialog dialog(String message) {
        // Returns the first dialog in shown order whose message matches, so tests call
        // ShadowDialog.reset before a new start to keep an older match from winning.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = (TextView) d.findViewById(android.R.id.message);
            if (m != null && message.equals(m.getText().toString()))
                return d;
        }
        return null;
    }

    List<String> posts() {
        List<String> r = new java.util.ArrayList<>();
        // The prefix is exactly 33 characters including its trailing space, so substring(33) keeps
        // the rest of the line, which the tests split on '&' as form fields.
        for (String line : server.requests())
            if (line.startsWith("POST http://api.example.com/info "))
                r.add(line.substring(33));
        return r;
    }

    /**
     * The cast throws if no update dialog is found. getNextStartedActivity consumes the intent it
     * returns; the result is null when only a toast appeared, which the failure cases assert.
     */
    Intent acceptUpdate() throws Exception {
        ((AlertDialog) dialog("com.renlario.mzy")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null || ShadowToast.getLatestToast() != null);
        return started[0];
    }

    @Test
    public void settingsSheet() throws Exception {
        search(start(), "tarkan");
        SettingsFragment sheet = openSettings(start());
        assertTrue(sheet.getDialog() instanceof BottomSheetDialog && sheet.getDialog().isShowing());
        // The bottom sheet's window must span the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, sheet.getDialog().getWindow().getAttributes().width);
        PreferenceScreen screen = list(sheet).getPreferenceScreen();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            PreferenceCategory cat = (PreferenceCategory) screen.getPreference(i);
            seen.append(cat.getTitle()).append(':');
            for (int j = 0; j < cat.getPreferenceCount(); j++) {
                Preference p = cat.getPreference(j);
                seen.append(((SwitchPreferenceCompat) p).isChecked()).append('/').append(p.getTitle()).append('/').append(p.getSummary()).append(';');
            }
        }
        // By default only "Pause on interruption" is switched on; each category and switch is read
        // in screen order.
        assertEquals("App:false/Remember search/Show the last search at start;true/Pause on interruption/Pause playback when another app plays sound;"
                + "Downloads:false/Write tags/Write title and artist into downloaded files;false/Embed cover/Embed the thumbnail as cover art;"
                + "Notifications:false/Clear notifications/Remove the notification when a download completes;Privacy:false/Personalized ads/Allow personalized ads;", seen.toString());
        click(sheet, "Remember search", "Pause on interruption", "Write tags", "Embed cover", "Clear notifications", "Personalized ads");
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the check rather than passing by chance.
        assertEquals("[true, false, true, true, true, true]", Arrays.toString(new boolean[]{prefs.getBoolean("remember_search", false), prefs.getBoolean("pause_on_focus", true),
                prefs.getBoolean("tag", false), prefs.getBoolean("thumb", false), prefs.getBoolean("clear", false), prefs.getBoolean("consent", false)}));
        // Consent is checked only after the sheet is dismissed and pump has run.
        sheet.dismiss();
        pump();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        // With remember_search now true, a freshly built activity shows the last search, "tarkan".
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("tarkan", field(next.get()));
        openSettings(next.get());
        // Recreating while the sheet is open must leave exactly one list fragment and one view in
        // its container, not a restored list next to a newly added one.
        next.recreate();
        pump();
        sheet = (SettingsFragment) next.get().getSupportFragmentManager().findFragmentByTag("Settings");
        assertEquals(1, sheet.getChildFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) sheet.getView().findViewById(R.id.setting_content_mn)).getChildCount());
        // Switching both back must give NON_PERSONALIZED consent and an empty search field at the
        // next start.
        click(sheet, "Remember search", "Personalized ads");
        sheet.dismiss();
        pump();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals("", field(start()));
    }

    @Test
    public void updateCheckOnStart() throws Exception {
        // latestVersion 2 is above the v=1 that the request reports, so an update is offered
        // alongside the ad and the announcement.
        server.set("info.ad", new JSONObject().put("id", 7).put("title", "Ad").put("text", "Ad text").put("url", "http://ads.example.com/x"));
        server.set("info.ann", "Hello all");
        server.set("info.latestVersion", 2);
        search(start(), "tarkan");
        // Fields are compared as sets, so only the presence of each field in the last POST
        // matters, not their order.
        assertEquals(new HashSet<>(Arrays.asList("p=com.renlario.mzy", "o=1", "v=1", "a=" + Build.VERSION.SDK_INT, "err=0", "scc=0", "lnc=0", "d=1", "f=1")),
                new HashSet<>(Arrays.asList(posts().get(posts().size() - 1).split("&"))));
        // These stored values come from the server's default info answer, which this test does not
        // set.
        assertEquals(60, prefs.getInt("interval", 0));
        assertEquals("[\"song0000010\"]|http://api.example.com/|1|http://api.example.com/app.apk|false|false", prefs.getString("dmca", "") + "|" + prefs.getString("site", "")
                + "|" + prefs.getString("id", "") + "|" + prefs.getString("link", "") + "|" + prefs.getBoolean("limit", true) + "|" + prefs.getBoolean("litr", true));
        assertTrue(prefs.getString("latest_info_response", "").contains("Hello all"));
        assertEquals("[1, 2, 3]", Arrays.toString(ResponseCodes.codes));
        assertEquals("KEYgood1", ApiKeyStore.get(app));
        assertTrue(server.requests().toString().contains("key=KEYgood1"));
        assertNotNull(dialog("com.renlario.mzy"));
        assertNotNull(dialog("Hello all"));
        ((AlertDialog) dialog("Ad text")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // Pressing the ad dialog's positive button must start an activity whose data is the ad's
        // url.
        assertEquals("http://ads.example.com/x", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void acceptingUpdateDownloadsAndInstalls() throws Exception {
        server.set("info.latestVersion", 2);
        server.set("info.link", "http://api.example.com/missing.apk");
        start();
        // Without the forced flag, the update dialog can be cancelled.
        assertTrue(shadowOf(dialog("com.renlario.mzy")).isCancelable());
        Intent install = acceptUpdate();
        File apk = new File(MainActivity.getDownloadDirectory(app), "update.apk");
        // The saved update.apk must hold the 30000 bytes that the server delivered.
        assertEquals(30000, apk.length());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from UriHelper plus a read grant, not a file path.
        assertEquals(UriHelper.getUriForFile(app, apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String requests = server.requests().toString();
        // The request for the missing link must come before the request for app.apk.
        assertTrue(requests.indexOf("GET http://api.example.com/missing.apk") < requests.indexOf("GET http://api.example.com/app.apk"));
        // Index 1 is the second dialog shown, after the update dialog: the progress dialog, which
        // must have reached 100 and closed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void intervalClampAndCacheReuse() throws Exception {
        int before = posts().size();
        server.set("info.interval", 5000);
        // Stored interval 10 and a last check 30 minutes ago must still reuse the cached answer:
        // no POST is sent and the cached announcement is shown.
        prefs.edit().putLong("lastcheck", System.currentTimeMillis() - 30 * 60000).putInt("interval", 10)
                .putString("latest_info_response", "{\"ann\":\"cached answer\"}").apply();
        start();
        waitUntil(() -> dialog("cached answer") != null);
        assertEquals(before, posts().size());

        // With 1441 minutes elapsed a new POST is sent; the server's interval of 5000 is then
        // stored as 1440.
        prefs.edit().putLong("lastcheck", System.currentTimeMillis() - 1441 * 60000).putInt("interval", 5000).apply();
        start();
        waitUntil(() -> posts().size() > before && prefs.getInt("interval", 0) == 1440);
        // This later request carries d=1 but, unlike the first-start body, no f=1.
        String body = posts().get(before);
        assertTrue(body.contains("d=1") && !body.contains("f=1"));
    }

    @Test
    public void forcedUpdateRefetchesAndCannotBeCancelled() throws Exception {
        int before = posts().size();
        server.set("info.latestVersion", 2);
        server.set("info.forced", true);
        // Although the last check was only a minute ago, a cached answer with "f" true must still
        // cause exactly one new POST.
        prefs.edit().putLong("lastcheck", System.currentTimeMillis() - 60000).putString("latest_info_response", "{\"f\":true}").apply();
        start();
        waitUntil(() -> dialog("com.renlario.mzy") != null);
        assertEquals(before + 1, posts().size());
        assertFalse(shadowOf(dialog("com.renlario.mzy")).isCancelable());
        // A forced update dialog can't be cancelled and hides its negative button.
        assertEquals(View.GONE, ((AlertDialog) dialog("com.renlario.mzy")).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void updateLinksAndFailure() throws Exception {
        server.set("info.latestVersion", 2);
        server.set("info.link", "http://api.example.com/bad link.apk");
        start();
        assertNotNull(acceptUpdate());
        // A link containing a space still leads to an installer, and no request for the bad link
        // reaches the server.
        assertFalse(server.requests().toString().contains("bad"));

        // An mp3 link must give no installer, only the failure toast.
        server.set("info.link", "http://api.example.com/song/song0000012.mp3");
        prefs.edit().remove("lastcheck").apply();
        // Removing lastcheck makes this start fetch info again, and resetting dialogs lets
        // dialog() find the new update dialog instead of the earlier one.
        ShadowDialog.reset();
        start();
        assertNull(acceptUpdate());
        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast());

        // No download directory: a failure, not an installer without a file.
        server.set("info.link", "http://api.example.com/app.apk");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        prefs.edit().remove("lastcheck").apply();
        ShadowDialog.reset();
        // Without this reset, acceptUpdate's wait would end at once on the previous failure toast.
        ShadowToast.reset();
        start();
        assertNull(acceptUpdate());
        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void limitFlagSuppressesPackageOffer() throws Exception {
        server.set("info.latestVersion", 2);
        // With limit set, the package name is stored under "packages", search is blocked and no
        // dialog appears.
        server.set("info.limit", true);
        start();
        assertEquals("com.renlario.mzy", prefs.getString("packages", null));
        assertTrue(MainActivity.isSearchBlocked(app));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void badOrMissingAnswerChangesNothing() throws Exception {
        final int before = posts().size();
        // info becomes a string rather than an object, so the answer can't be read as the expected
        // JSON.
        server.data().put("info", "broken");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> posts().size() > before);
        // Twenty pumps give any asynchronous handling of the broken answer time to act before the
        // next step.
        for (int i = 0; i < 20; i++)
            pump();
        // A fresh lastcheck points the next start at the cache, which holds text that isn't JSON.
        prefs.edit().putLong("lastcheck", System.currentTimeMillis()).putString("latest_info_response", "not json").apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 20; i++)
            pump();
        // Only the two keys written just above may exist, so neither broken answer stored
        // anything.
        assertEquals(2, prefs.getAll().size());
        assertNull(ApiKeyStore.get(app));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Search on the first activity must still work after both bad answers.
        assertEquals("Tarkan - Kuzu Kuzu", search(activity, "tarkan").getItemAt(0).title);
    }
}
