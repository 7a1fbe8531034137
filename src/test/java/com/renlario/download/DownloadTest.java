package com.renlario.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renlario.mzy.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okio.Okio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from the cards through ServiceDownloadCustom and FileDownloader, against the stand-in server. */
public class DownloadTest extends AppHarness {

    /**
     * The assertions append the videoId and itag 140 for the audio button or 18 for the video
     * button.
     */
    static final String MEDIA = "http://media.googlevideo.com/videoplayback?id=";

    @After
    public void restore() throws Exception {
        // AppHarness starts the server once per JVM, so without this a delay set in one test would
        // slow every later one.
        for (int i = 0; i < server.data().getJSONArray("songs").length(); i++)
            server.data().getJSONArray("songs").getJSONObject(i).remove("delay");
        server.set("info.limit", false);
    }

    JSONObject song(int n) throws Exception {
        // n counts from 1: song(1) is element 0 of "songs".
        return server.data().getJSONArray("songs").getJSONObject(n - 1);
    }

    static String label(MainActivity a, int button) {
        return ((TextView) card(a, 0, button)).getText().toString();
    }

    String note(int id) {
        // Null when nothing is posted under id; a posted one without text gives the string "null",
        // so in follow both cases read as "null".
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    PendingIntent tap(int id) {
        // Unlike note, this throws a NullPointerException when nothing is posted under id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id).contentIntent;
    }

    /** Pumps until the first card's button matches last; every "label|notification text" seen, joined. */
    String follow(final MainActivity a, final int button, final int noteId, final String last) throws Exception {
        // Keeps only transitions: polls of "Preparing|Queued", "Preparing|Queued",
        // "Preparing|Connecting" record "Preparing|Queued,Preparing|Connecting,", since an entry
        // is added only when seen does not already end with it.
        final StringBuilder seen = new StringBuilder();
        try {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    String now = label(a, button) + "|" + note(noteId) + ",";
                    if (!seen.toString().endsWith(now))
                        seen.append(now);
                    // last is a regular expression for the label alone, because "\\|.*" must
                    // follow it; "\\d+%" accepts "42%|anything" and stops at the first progress
                    // label.
                    return now.matches(last + "\\|.*");
                }
            });
        } catch (AssertionError e) {
            // waitUntil fails with an AssertionError on timeout; the rethrow carries the history
            // seen so far.
            throw new AssertionError(seen.toString(), e);
        }
        return seen.toString();
    }

    /** The states the receiver gives the first card, repeats dropped. */
    static List<Integer> states(final CardAdapter cards, final int type) {
        final List<Integer> states = new ArrayList<>();
        cards.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int position, int count) {
                int state = type == 0 ? cards.getItemAt(0).audioState : cards.getItemAt(0).videoState;
                // Only change events starting at position 0 count, and a state equal to the last
                // one recorded is dropped; the stored Integer is unboxed, so the comparison is by
                // value.
                if (position == 0 && (states.isEmpty() || states.get(states.size() - 1) != state))
                    states.add(state);
            }
        });
        return states;
    }

    void waitForScan(final File file) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // MediaScanner hands the absolute path to scanFile, which Robolectric's shadow
                // records.
                return ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath());
            }
        });
    }

    int requests(String part) {
        int n = 0;
        // Substring match: each logged request containing part counts once.
        for (String r : server.requests())
            n += r.contains(part) ? 1 : 0;
        return n;
    }

    static Tag tag(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    @Test
    public void primaryButtonSavesTaggedAudioOfSearchResult() throws Exception {
        // tag and thumb make the finished audio get text tags and a cover; the delay on song 1
        // gives follow time to see progress labels.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tag", true).putBoolean("thumb", true).commit();
        song(1).put("delay", 2000);
        final List<Intent> done = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("INTENT_DOWNLOAD_COMPLETED"));
        final MainActivity a = start();
        CardAdapter cards = search(a, "kuzu");
        Song s = cards.getItemAt(0);
        List<Integer> states = states(cards, 0);
        card(a, 0, R.id.button_001).performClick();
        String seen = follow(a, R.id.button_001, s.id, "Downloaded");
        assertEquals(Arrays.asList(5, 7, 4, 3), states);
        // Optionally "Preparing" with no notification text, then Queued and Connecting, one or
        // more percentage labels ending on an "s left" text, anything, and finally Downloaded with
        // "Tap to open".
        assertTrue(seen, seen.matches("(Preparing\\|null,)?Preparing\\|Queued,Preparing\\|Connecting,(\\d+%\\|.*)+s left,.*Downloaded\\|Tap to open,"));
        assertTrue(server.requests().contains("GET " + MEDIA + "song0000001&itag=140 Range: bytes=0-"));
        File file = new File(MainActivity.getDownloadDirectory(app), "Tarkan - Kuzu Kuzu.m4a");
        // The completion broadcast's "file" extra must name exactly this file.
        assertEquals(file, done.get(0).getSerializableExtra("file"));
        Intent open = shadowOf(tap(s.id)).getSavedIntent();
        // Tapping the notification opens the file through its FileProvider URI, typed audio/mpeg
        // although the file is .m4a.
        assertEquals(UriHelper.getUriForFile(app, file), open.getData());
        assertEquals("audio/mpeg", open.getType());
        waitForScan(file);
        // The title splits at its one dash into artist "Tarkan" and, after trimming, title "Kuzu
        // Kuzu"; the album is the fixed "My Music".
        Tag tag = tag(file);
        assertEquals("Kuzu Kuzu", tag.getFirst(FieldKey.TITLE));
        assertEquals("Tarkan", tag.getFirst(FieldKey.ARTIST));
        assertEquals("My Music", tag.getFirst(FieldKey.ALBUM));
        assertNotNull(tag.getFirstArtwork());
        // The same card then asks for its video stream, and for the audio stream again.
        card(a, 0, R.id.button_002).performClick();
        follow(a, R.id.button_002, s.id + 1000, "Downloaded");
        assertTrue(server.requests().contains("GET " + MEDIA + "song0000001&itag=18 Range: bytes=0-"));
        // The video lands beside the audio under the same name with .avi.
        assertTrue(new File(file.getParentFile(), "Tarkan - Kuzu Kuzu.avi").exists());
        card(a, 0, R.id.button_001).performClick();
        // The audio file already exists, so the repeat is saved with a " (1)" suffix.
        waitForScan(new File(file.getParentFile(), "Tarkan - Kuzu Kuzu (1).m4a"));
        assertEquals(4, requests(MEDIA + "song0000001&itag=140"));
        // A fresh search builds new Song objects, so Downloaded here comes from what was recorded
        // for the videoId, not from the old object.
        assertNotSame(s, search(a, "kuzu").getItemAt(0));
        assertEquals("Downloaded", label(a, R.id.button_001));
    }

    @Test
    public void mockResultIsSavedAsMp3WithId3Tags() throws Exception {
        // tag on and thumb off, so the mp3 first gets text tags but no cover; clear is on while
        // the test finds no notification left.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tag", true).putBoolean("clear", true).commit();
        // info.limit switches the server to the mock search result, whose stream is an mp3 on
        // another host.
        server.set("info.limit", true);
        MainActivity a = start();
        Song s = search(a, "any").getItemAt(0);
        card(a, 0, R.id.button_001).performClick();
        follow(a, R.id.button_001, s.id, "Downloaded");
        assertTrue(server.requests().contains("GET http://api.example.com/song/m1.mp3 Range: bytes=0-"));
        assertNull(note(s.id));
        File file = new File(MainActivity.getDownloadDirectory(app), "Mock Artist - First Song.mp3");
        waitForScan(file);
        Tag tag = tag(file);
        assertEquals("First Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("Mock Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("My Music", tag.getFirst(FieldKey.ALBUM));
        assertNull(tag.getFirstArtwork());
        // With a thumbnail and the thumb setting, TagEditor adds the cover (Picasso: off the main thread).
        s.thumbnailUrl = "http://i.ytimg.com/vi/song0000001/hqdefault.jpg";
        // Both flags are on, so writeTags loads the thumbnail through Picasso and adds it as
        // cover.
        final TagEditor editor = new TagEditor(s, file, app, true, true);
        final Exception[] failed = new Exception[1];
        // writeTags must not run on the main thread, which runs the test; a worker runs it and
        // hands any exception back through failed.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    editor.writeTags();
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        t.start();
        t.join();
        assertNull(failed[0]);
        assertNotNull(tag(file).getFirstArtwork());
    }

    @Test
    public void secondaryButtonSavesVideoStream() throws Exception {
        MainActivity a = start();
        CardAdapter cards = search(a, "adele");
        Song s = cards.getItemAt(0);
        List<Integer> states = states(cards, 1);
        card(a, 0, R.id.button_002).performClick();
        follow(a, R.id.button_002, s.id + 1000, "Downloaded");
        assertEquals(Arrays.asList(5, 7, 4, 3), states);
        File file = new File(MainActivity.getDownloadDirectory(app), "Adele - Hello.avi");
        // Fetches the same stream directly and compares: the .avi holds the bytes unchanged.
        byte[] sent = Okio.buffer(Okio.source(new URL(MEDIA + "song0000005&itag=18").openStream())).readByteArray();
        assertArrayEquals(sent, Files.readAllBytes(file.toPath()));
        assertEquals("Tap to open", note(s.id + 1000));
        // Only the video notification exists; the audio id stays empty.
        assertNull(note(s.id));
        assertEquals(app.getResources().getColor(R.color.purple_800),
                ((AppCompatButton) card(a, 0, R.id.button_002)).getSupportBackgroundTintList().getDefaultColor());
        assertEquals("Audio", label(a, R.id.button_001));
    }

    @Test
    public void tappingRunningDownloadStopsIt() throws Exception {
        // The delay on song 7 keeps the download running long enough to be tapped.
        song(7).put("delay", 3000);
        final MainActivity a = start();
        CardAdapter cards = search(a, "yellow");
        Song s = cards.getItemAt(0);
        List<Integer> states = states(cards, 0);
        card(a, 0, R.id.button_001).performClick();
        follow(a, R.id.button_001, s.id, "\\d+%");
        card(a, 0, R.id.button_001).performClick();
        follow(a, R.id.button_001, s.id, "Audio");
        // Waits out the delay and pumps again, so a late event from the stopped download would
        // show in the states, notification or file.
        Thread.sleep(3000);
        pump();
        assertEquals(Arrays.asList(5, 7, 4, 0), states);
        assertEquals("Audio", label(a, R.id.button_001));
        assertNull(note(s.id));
        assertFalse(new File(MainActivity.getDownloadDirectory(app), "Coldplay - Yellow.m4a").exists());
    }

    @Test
    public void serverErrorRetriesOnceThenFailsAndItsNotificationResends() throws Exception {
        MainActivity a = start();
        CardAdapter cards = search(a, "broken");
        Song s = cards.getItemAt(0);
        List<Integer> states = states(cards, 0);
        card(a, 0, R.id.button_001).performClick();
        follow(a, R.id.button_001, s.id, "Error");
        // One retry: the sequence passes state 7 twice before ending at -1.
        assertEquals(Arrays.asList(5, 7, 2, 7, -1), states);
        // Six requests for the failing stream over both attempts; the resend below adds six more.
        assertEquals(6, requests(MEDIA + "song0000012&itag=140"));
        assertEquals(app.getResources().getColor(R.color.red_500),
                ((AppCompatButton) card(a, 0, R.id.button_001)).getSupportBackgroundTintList().getDefaultColor());
        assertEquals("Download failed", note(s.id));
        PendingIntent resend = tap(s.id);
        // The failure notification's tap resends the download with the song as the "track" extra,
        // matched here by videoId.
        assertEquals(s.videoId, ((Song) shadowOf(resend).getSavedIntent().getSerializableExtra("track")).videoId);
        resend.send();
        pump();
        assertEquals(7, s.audioState);
        follow(a, R.id.button_001, s.id, "Error");
        assertEquals(12, requests(MEDIA + "song0000012&itag=140"));
    }

    @Test
    public void infoButtonDeletesDownloadedFiles() throws Exception {
        // Files and records exist before start, so the search result already shows Downloaded.
        File dir = MainActivity.getDownloadDirectory(app);
        dir.mkdirs();
        File audio = new File(dir, "Queen - Bohemian Rhapsody.m4a"), video = new File(dir, "Queen - Bohemian Rhapsody.avi");
        for (int type = 0; type < 2; type++) {
            File f = type == 0 ? audio : video;
            Files.write(f.toPath(), new byte[2000]);
            DownloadStore.getInstance(app).addDownload("song0000009", f.getAbsolutePath(), "Queen - Bohemian Rhapsody", type);
        }
        MainActivity a = start();
        search(a, "queen");
        assertEquals("Downloaded", label(a, R.id.button_001));
        // The info button removes both files and their records, and the audio label returns to
        // Audio.
        card(a, 0, R.id.button_004).performClick();
        pump();
        assertFalse(audio.exists() || video.exists());
        assertTrue(DownloadStore.getInstance(app).getPaths("song0000009").isEmpty());
        assertEquals("Audio", label(a, R.id.button_001));
    }

    // Rules

    @Test
    public void outputFileNames() throws Exception {
        ServiceDownloadCustom service = Robolectric.buildService(ServiceDownloadCustom.class).create().get();
        // Each special character in this title becomes _, giving "a_b_c_d_e_f_g_h_i_j_k_l_m_n".
        Song s = new Song(app, "a|b?c*d<e\"f:g>h+i[j]k/l'm\\n", "", "", "", "x", false, false);
        File dir = MainActivity.getDownloadDirectory(app);
        // The second argument picks audio (0) or video (1); for audio the third picks the
        // extension: .m4a for 3 and 10, .mp3 for 0.
        assertEquals(new File(dir, "a_b_c_d_e_f_g_h_i_j_k_l_m_n.m4a"), service.buildOutputFile(s, 0, 3));
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m_n.m4a", service.buildOutputFile(s, 0, 10).getName());
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m_n.mp3", service.buildOutputFile(s, 0, 0).getName());
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m_n.avi", service.buildOutputFile(s, 1, 3).getName());
        // Each existing name pushes the next call to the next free number: (1), then (2).
        for (String name : new String[]{"a_b_c_d_e_f_g_h_i_j_k_l_m_n (1).mp3", "a_b_c_d_e_f_g_h_i_j_k_l_m_n (2).mp3"}) {
            service.buildOutputFile(s, 0, 0).createNewFile();
            assertEquals(name, service.buildOutputFile(s, 0, 0).getName());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With external storage unmounted no file is offered.
        assertNull(service.buildOutputFile(s, 0, 0));
    }

    @Test
    public void retryBudget() throws Exception {
        MainActivity a = start();
        // This stream fails every attempt, so the one retry is used before the final error.
        CardAdapter cards = search(a, "short clip");
        Song s = cards.getItemAt(0);
        List<Integer> states = states(cards, 0);
        card(a, 0, R.id.button_001).performClick();
        follow(a, R.id.button_001, s.id, "Error");
        assertEquals(Arrays.asList(5, 7, 2, 7, -1), states);
        assertArrayEquals(new String[0], MainActivity.getDownloadDirectory(app).list());
        assertNull(DownloadStore.getInstance(app).getPath(s.videoId, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        states.clear();
        card(a, 0, R.id.button_001).performClick();
        follow(a, R.id.button_001, s.id, "Error");
        // Unmounted storage fails with no retry, so the second 7 is missing; a toast and the
        // notification report the lack of space.
        assertEquals(Arrays.asList(5, 7, -1), states);
        assertEquals("Not enough storage space", ShadowToast.getTextOfLatestToast());
        assertEquals("Not enough space", note(s.id));
    }

    @Test
    public void stopKeyIsPerType() throws Exception {
        // The delay on song 3 keeps both downloads running when the video one is stopped.
        song(3).put("delay", 2000);
        MainActivity a = start();
        Song s = search(a, "lucky").getItemAt(0);
        card(a, 0, R.id.button_001).performClick();
        card(a, 0, R.id.button_002).performClick();
        follow(a, R.id.button_002, s.id + 1000, "\\d+%");
        card(a, 0, R.id.button_002).performClick();
        follow(a, R.id.button_002, s.id + 1000, "Video");
        // Stopping the video leaves the audio download of the same song running to its end, so
        // only the .m4a exists.
        follow(a, R.id.button_001, s.id, "Downloaded");
        assertEquals("Video", label(a, R.id.button_002));
        assertTrue(new File(MainActivity.getDownloadDirectory(app), "Daft Punk - Get Lucky.m4a").exists());
        assertFalse(new File(MainActivity.getDownloadDirectory(app), "Daft Punk - Get Lucky.avi").exists());
    }
}
