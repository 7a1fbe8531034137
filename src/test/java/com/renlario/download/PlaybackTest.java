/*
 * Robolectric tests that drive playback end to end, either by clicking a card's play button or by
 * sending a queue bundle to the playback service through its media session. They then check card
 * labels and colours, the service's notification (title, text, actions, artwork shape), audio
 * focus, wake lock, removal of failing tracks from the queue, and the toasts shown for shuffle and
 * repeat changes. Every notification check reads the notification posted under id 3. Service and
 * network work run asynchronously, so most tests first wait for the activity's controller or for a
 * ready player, then poll with waitUntil.
 */
package com.renlario.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.renlario.mzy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppHarness {

    /**
     * Prefix completed with a video id; the result is used both as a song's link and as an
     * expected server request.
     */
    static final String WATCH = "http://www.youtube.com/watch?v=";

    /**
     * Polls the activity's "controller" field until it is set, so later clicks act on an activity
     * that already holds a media controller.
     */
    MainActivity connected() throws Exception {
        final MainActivity a = start();
        waitUntil(() -> ShadowTransportControls.field(a, "controller") != null);
        return a;
    }

    /**
     * Reads the play button text of the card at the given position; the tests expect "Preparing",
     * "Stop" or "Play".
     */
    static String playLabel(MainActivity a, int position) {
        return ((TextView) card(a, position, R.id.button_003)).getText().toString();
    }

    /**
     * Returns null once the service cancels notification 3, which notificationCloseAction relies
     * on.
     */
    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    /**
     * Keeps the actions' order, so assertions compare exact ordered lists such as Download then
     * Close.
     */
    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Notification.Action action : notification().actions)
            names.add(action.title.toString());
        return names;
    }

    /**
     * Sends the pending intent of every action whose title matches; if no title matches, nothing
     * is sent and no error is raised.
     */
    void fire(String action) throws Exception {
        for (Notification.Action a : notification().actions)
            if (a.title.toString().equals(action))
                a.actionIntent.send();
    }

    /**
     * Tests compare this bitmap's width and height to tell a 4:3 video thumbnail from square
     * artwork.
     */
    Bitmap artwork() {
        return notification().getLargeIcon().getBitmap();
    }

    /**
     * Writes 5000 zero bytes under the app's download directory, creating missing parent folders,
     * so the path exists with a nonzero length.
     */
    File localFile(String name) throws Exception {
        File file = new File(MainActivity.getDownloadDirectory(app), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[5000]);
        }
        return file;
    }

    /** Hands a queue to the service through its media session, as MainActivity does. */
    MediaControllerCompat.TransportControls controls() throws Exception {
        // Builds a new controller from the service's session token on each call.
        return new MediaControllerCompat(app, player.getSessionToken()).getTransportControls();
    }

    /**
     * A MediaItem is queued as is; a String becomes a Song whose title and id are that string and
     * whose link is WATCH plus the string. The list goes under "track" with the start position
     * under "index". For example, prepare(1, "a", "b") starts playback at "b".
     */
    void prepare(int index, Object... items) throws Exception {
        ArrayList<ServicePlayNew.QueueItem> tracks = new ArrayList<>();
        for (Object item : items)
            tracks.add(item instanceof MediaItem ? new ServicePlayNew.QueueItem((MediaItem) item, app)
                    : new ServicePlayNew.QueueItem(new Song(app, (String) item, "Channel", null, WATCH + item, (String) item, false, false), app));
        Bundle bundle = new Bundle();
        bundle.putSerializable("track", tracks);
        bundle.putInt("index", index);
        controls().prepareFromSearch("", bundle);
    }

    void waitPlaying(final String title) throws Exception {
        // All three conditions must hold, so a buffering player or a different current title keeps
        // waiting.
        waitUntil(() -> player.isPlaying() && player.getPlayer().getPlaybackState() == Player.STATE_READY && player.getCurrentItem().title.equals(title));
    }

    @Test
    public void playButtonPlaysListFromCard() throws Exception {
        // Registers song0000010 as downloaded. Later the test checks that playing the second card
        // requested no stream for that id and dropped the Download action.
        File local = localFile("Tarkan - Simarik.m4a");
        DownloadStore.getInstance(app).addDownload("song0000010", local.getPath(), "Tarkan - Simarik", 0);
        final MainActivity a = connected();
        search(a, "tarkan");
        card(a, 0, R.id.button_003).performClick();
        // The label changes to "Preparing" synchronously on click, before any network work
        // finishes.
        assertEquals("Preparing", playLabel(a, 0));
        waitUntil(() -> playLabel(a, 0).equals("Stop"));
        assertEquals("Play", playLabel(a, 1));
        // The playing card's background is tinted blue_100.
        assertEquals(app.getColor(R.color.blue_100), ((ColorDrawable) card(a, 0, R.id.card_root_layout).getBackground()).getColor());
        // Streaming first fetches the watch page, then the audio stream with itag 140.
        assertTrue(server.requests().containsAll(Arrays.asList("GET " + WATCH + "song0000001",
                "GET http://media.googlevideo.com/videoplayback?id=song0000001&itag=140")));
        assertEquals("Kuzu Kuzu", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tarkan", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Download", "Close"), actions());
        // Waits for a 4:3 thumbnail; a 480x360 image passes because 480*3 = 1440 = 360*4.
        waitUntil(() -> artwork().getWidth() * 3 == artwork().getHeight() * 4);
        // The service itself is registered as the audio focus listener.
        assertEquals(player, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener);
        // A wake lock is held while playing.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Clicking another card switches playback, so the first card reverts to "Play".
        card(a, 1, R.id.button_003).performClick();
        waitUntil(() -> playLabel(a, 1).equals("Stop") && playLabel(a, 0).equals("Play"));
        assertFalse(server.requests().toString().contains("id=song0000010"));
        assertEquals(Arrays.asList("Close"), actions());

        // Clicking the playing card's button again stops playback and releases the wake lock.
        card(a, 1, R.id.button_003).performClick();
        waitUntil(() -> !player.isPlaying());
        assertEquals("Play", playLabel(a, 1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void passiveRowSkipsFailingTrack() throws Exception {
        // With storage unmounted, rows are passive and have no download button, so the row root is
        // clicked instead of a play button.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity a = connected();
        search(a, "test");
        card(a, 1, R.id.card_root_layout).performClick();
        // Playback is expected to settle on "Short clip" after the stream for song0000012 has been
        // requested.
        waitPlaying("Short clip");
        assertTrue(server.requests().contains("GET http://media.googlevideo.com/videoplayback?id=song0000012&itag=140"));
    }

    @Test
    public void mediaItemQueuePlaysLocalFilesOffline() throws Exception {
        // No active network, so only local files can play.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MediaItem first = new MediaItem("Adele - Hello", localFile("a.m4a").getPath(), "song0000005");
        MediaItem second = new MediaItem("Coldplay - Yellow", localFile("b.m4a").getPath(), "song0000007");
        prepare(1, first, second);
        waitPlaying("Coldplay - Yellow");
        // Extra pumps let the notification pick up the metadata and artwork of the current item
        // before it is asserted.
        for (int i = 0; i < 10; i++)
            pump();
        assertEquals("Yellow", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Coldplay", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Close"), actions());
        // Local items get square artwork, unlike the 4:3 thumbnails of streamed items.
        assertEquals(artwork().getWidth(), artwork().getHeight());
        // The local path is played, so no request names song0000007.
        assertFalse(server.requests().toString().contains("song0000007"));
    }

    @Test
    public void notificationDownloadAction() throws Exception {
        MainActivity a = connected();
        search(a, "adele");
        card(a, 0, R.id.button_003).performClick();
        waitPlaying("Adele - Hello");
        // A non-square icon means the video thumbnail has replaced the placeholder.
        waitUntil(() -> artwork().getWidth() != artwork().getHeight());
        fire("Download");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Close"), actions());
        // Firing Download starts a service whose intent carries engine_id 3 and the stream URL.
        Intent download = shadowOf(app).peekNextStartedService();
        assertEquals(3, download.getIntExtra("engine_id", 0));
        assertEquals("http://media.googlevideo.com/videoplayback?id=song0000005&itag=140", download.getStringExtra("url"));
        // Keeps the current notification so the wait can detect a newly posted one once the store
        // marks the song downloaded.
        final Notification queued = notification();
        waitUntil(() -> notification() != queued && DownloadStore.getInstance(app).isDownloaded("song0000005", 0));
        File file = new File(DownloadStore.getInstance(app).getPath("song0000005", 0));
        assertTrue(file.getName().endsWith(".m4a"));
        // The saved file holds the full 21000-byte stream.
        assertEquals(21000, file.length());
        assertEquals(Arrays.asList("Close"), actions());
    }

    @Test
    public void notificationCloseAction() throws Exception {
        final MainActivity a = connected();
        search(a, "adele");
        card(a, 0, R.id.button_003).performClick();
        waitUntil(() -> playLabel(a, 0).equals("Stop"));
        // Close stops playback, cancels the notification and stops the foreground state.
        fire("Close");
        waitUntil(() -> playLabel(a, 0).equals("Play"));
        assertFalse(player.isPlaying());
        assertNull(notification());
        assertTrue(shadowOf(player).isForegroundStopped());
        // After onDestroy, downloadCompleteReceiver must no longer appear in
        // LocalBroadcastManager's receiver map.
        player.onDestroy();
        assertFalse(((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers"))
                .containsKey(ReflectionHelpers.getField(player, "downloadCompleteReceiver")));
    }

    @Test
    public void thumbnailOpensVndLinkElseWatchUrl() throws Exception {
        MainActivity a = connected();
        search(a, "adele");
        // Makes startActivity fail unless some activity resolves the intent. In the first pass
        // only the watch URL resolves and is opened; once the vnd link also resolves, that link is
        // opened.
        shadowOf(app).checkActivities(true);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.viewer";
        viewer.activityInfo.name = "com.viewer.View";
        for (String link : new String[]{WATCH + "song0000005", "vnd.youtube:song0000005"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), viewer);
            card(a, 0, R.id.imageView).performClick();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
    }

    @Test
    public void failingTrackIsRemovedFromQueueAndPlaylist() throws Exception {
        String broken = "song0000012";
        // Starts on the broken middle track. It is removed, and playback moves to song0000003,
        // which is then at index 1 of a two-item playlist.
        prepare(1, "song0000001", broken, "song0000003");
        waitPlaying("song0000003");
        assertEquals(1, player.getPlayer().getCurrentWindowIndex());
        assertEquals(2, player.playlist.getSize());
        // The broken track is last and the start position. After its removal, song0000005 plays
        // alone.
        prepare(1, "song0000005", broken);
        waitPlaying("song0000005");
        assertEquals(1, player.playlist.getSize());
        // A queue holding only the broken track ends empty, with the player idle and no current
        // item.
        prepare(0, broken);
        waitUntil(() -> player.getPlayer().getPlaybackState() == Player.STATE_IDLE && player.playlist.getSize() == 0);
        assertNull(player.getCurrentItem());
        assertFalse(player.isPlaying());
    }

    @Test
    public void audioFocusNoisyShuffleAndRepeat() throws Exception {
        prepare(0, new MediaItem("Adele - Hello", localFile("a.m4a").getPath(), "song0000005"));
        waitPlaying("Adele - Hello");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and the following gain resumes, while a permanent loss followed
        // by a gain stays paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        pump();
        assertFalse(player.getPlayer().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        pump();
        assertTrue(player.getPlayer().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        pump();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        pump();
        assertFalse(player.getPlayer().getPlayWhenReady());
        controls().play();
        // With pause_on_focus false, neither kind of loss pauses. Ducking sets volume 0.3 and the
        // next gain restores 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pause_on_focus", false).apply();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        pump();
        assertTrue(player.getPlayer().getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, player.getPlayer().getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getPlayer().getVolume(), 0f);
        // The becoming-noisy broadcast pauses even with pause_on_focus false.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        pump();
        assertFalse(player.getPlayer().getPlayWhenReady());

        // Each shuffle or repeat change shows one toast: two changes give a count of 2, and the
        // latest is "Repeat one".
        player.getPlayer().setShuffleModeEnabled(true);
        player.getPlayer().setRepeatMode(Player.REPEAT_MODE_ONE);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        // Creating another service shows no toast, and its two changes bring the count to 4.
        ServicePlayNew next = Robolectric.buildService(ServicePlayNew.class).create().get();
        assertEquals(2, ShadowToast.shownToastCount());
        next.getPlayer().setShuffleModeEnabled(false);
        next.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("Repeat all", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queueAndQueueItemRules() {
        // A title with three dash-separated parts yields no songTitle; the thumbnail URL is built
        // from the id x1.
        Song song = new Song(app, "A - B - C", "Chan", "", WATCH + "x1", "x1", false, false);
        ServicePlayNew.QueueItem item = new ServicePlayNew.QueueItem(song, app);
        assertNull(item.songTitle);
        assertEquals("http://i.ytimg.com/vi/x1/hqdefault.jpg", item.getThumbnailUrl(app));
        // "Queen - Bohemian Rhapsody" splits into artist and song title; the URI is the watch URL
        // for id q9.
        item = new ServicePlayNew.QueueItem(new MediaItem("Queen - Bohemian Rhapsody", "/none", "q9"), app);
        assertEquals("Bohemian Rhapsody", item.songTitle);
        assertEquals("Queen", item.artist);
        assertEquals(Uri.parse(WATCH + "q9"), item.getUri());
        // The same item is queued twice with position 1. removeCurrent returns 1 and afterwards
        // there is no current item.
        ServicePlayNew.PlaybackQueue queue = new ServicePlayNew.PlaybackQueue(new ArrayList<>(Arrays.asList(item, item)), 1);
        assertEquals(1, queue.removeCurrent());
        assertNull(queue.currentItem());
    }
}
