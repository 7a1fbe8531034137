/*
 * Runs music playback as a media browser service built on one ExoPlayer instance, a media session
 * connector and a player notification that keeps the service in the foreground. A search-prepare
 * request carries a list of QueueItem objects and a start index in its bundle. These become a
 * PlaybackQueue and a matching concatenated playlist, which the player prepares and seeks into.
 * Player events drive the wake and Wi-Fi locks, audio focus and queue.index, and the notification
 * reads its texts and artwork from the queue's current item. Custom notification actions start a
 * download through another service or close playback, and the downloadQueued flag is shared by the
 * action handler, the action list, a local completion broadcast and the ready state.
 */
package com.renlario.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.renlario.mzy.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves two kinds of client: media browser clients through the base class's binder, and
 * in-process callers through LocalBinder. It is also the player's event listener and the listener
 * for its own audio focus requests.
 */
public class ServicePlayNew extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, Player.EventListener {
    /**
     * Holds the last notification passed to startForeground, so onStartCommand can reuse it
     * instead of building its placeholder.
     */
    private Notification foregroundNotification;
    /**
     * Returned by onBind for every intent whose action is not the media browser action.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * A new instance is created on each acquireLocks call that finds the wake lock not held;
     * releaseLocks releases whichever instance is current.
     */
    private WifiManager.WifiLock wifiLock;
    private boolean ready = false;
    /**
     * Its held state is the only gate acquireLocks checks, so the Wi-Fi lock is taken only
     * together with a new wake lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Registered by registerNoisyReceiver during setUp and unregistered in onDestroy.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on ACTION_AUDIO_BECOMING_NOISY, such as when headphones are unplugged. It acts
            // only while player is set and player.getPlayWhenReady() is true.
            if (player != null && player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
        }
    };
    /**
     * Created in initNotification. Its token is given to the browser base class and to the
     * notification, and onStartCommand routes media button intents to it.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Set in initPlayer during onCreate and set to null in onDestroy.
     */
    private SimpleExoPlayer player;
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Holds the app's NotificationManager instance, assigned as a PlayerNotificationManager.
     * invalidate() makes it query the adapter and the custom action lists again.
     */
    private PlayerNotificationManager notificationManager;
    /**
     * While true, getCustomActions leaves the download button out, so a second tap cannot queue
     * the same song again.
     */
    private boolean downloadQueued;
    /**
     * Null until the first onPrepareFromSearch; getCurrentItem checks for that.
     */
    private PlaybackQueue queue;
    private boolean pausedByFocusLoss;

    /**
     * Keeps the locks and audio focus in step with the player's state. Any exception here only
     * prints its stack trace, so the player's other listeners still run.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        try {
            // Locks and audio focus are taken only when playbackState is STATE_READY and
            // playWhenReady is true. Any other pair returns early. Locks are released, and the
            // focus-resume flag cleared, only for ENDED, IDLE or a false playWhenReady. So READY or
            // BUFFERING with playWhenReady true keeps whatever locks are already held.
            if (playbackState != Player.STATE_READY || !playWhenReady) {
                if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE || !playWhenReady) {
                    releaseLocks();
                    pausedByFocusLoss = false;
                }
                return;
            }
            // Runs on every transition into ready-and-playing, such as a resume after a pause, so
            // focus is asked for again after it was lost. The result is not checked here.
            requestAudioFocus();
            acquireLocks();
            // Reaching a playing ready state clears the flag, so the download action can return
            // the next time the notification rebuilds its actions.
            downloadQueued = false;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        try {
            // acquireLocks returns at once while the wake lock is held, so on a track change or
            // seek this only takes the locks if they had been released.
            acquireLocks();
            // queue.index is overwritten with player.getCurrentWindowIndex(), so currentItem(),
            // getCurrentItem() and the notification texts follow the player's position rather than
            // the index the queue was built with.
            queue.index = player.getCurrentWindowIndex();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * getService returns this instance itself, so bound clients call methods such as getPlayer,
     * getCurrentItem and isPlaying on it directly.
     */
    public class LocalBinder extends Binder {
        ServicePlayNew getService() {
            return ServicePlayNew.this;
        }
    }

    /**
     * Registers the download-complete receiver on the local broadcast manager, not the system one,
     * so only broadcasts sent in this process reach it; onDestroy removes it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setUp();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadCompleteReceiver,
                new IntentFilter(ResourceStrings.getDecodedString(this, R.string.service_player_intent_dl_cmp)));
    }

    /**
     * initPlayer must run first, because initNotification passes player to the session connector
     * and to the notification manager.
     */
    private void setUp() {
        initPlayer();
        initNotification();
        registerNoisyReceiver();
    }

    /**
     * Does nothing while the wake lock is held. Otherwise it creates and acquires a fresh
     * high-performance Wi-Fi lock and then a partial wake lock, both with no timeout, so they stay
     * held until releaseLocks runs.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireLocks(){
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                return;
            }
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    ResourceStrings.getDecodedString(this, R.string.service_player_wifilock_string));
            wifiLock.acquire();

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    ResourceStrings.getDecodedString(this, R.string.service_player_wakelock_string));
            wakeLock.acquire();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Each lock is checked with isHeld before it is released, so calling this with nothing held,
     * or calling it twice, does nothing.
     */
    private void releaseLocks(){
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Browsers bind with the standard browse action and get the base class's binder. Any other
     * intent, including one with a null action, gets the LocalBinder, because the constant is what
     * calls equals.
     */
    @Override
    public IBinder onBind(Intent intent){
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /**
     * Full volume is the level that the duck case of onAudioFocusChange lowers from and that the
     * focus-gain case restores.
     */
    private void initPlayer(){
        player = ExoPlayerFactory.newSimpleInstance(this);
        player.setVolume(1f);
        player.addListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Shuffle and repeat are restored with defaults false and 2 (Player.REPEAT_MODE_ALL).
        // onShuffleModeEnabledChanged(boolean) and onRepeatModeChanged(int) store them under the
        // same keys and compare against the same defaults, so a default changed here must change
        // there too.
        player.setShuffleModeEnabled(preferences.getBoolean(ResourceStrings.getDecodedString(this, R.string.service_player_shf_string), false));
        player.setRepeatMode(preferences.getInt(ResourceStrings.getDecodedString(this, R.string.service_player_rpt_string), 2));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only the search-prepare entry does any work. The session connector calls it with the queue
     * packed in the bundle; the other prepare and command entries are empty, and no custom
     * commands are offered.
     */
    private MediaSessionConnector.PlaybackPreparer mediaSessionCallback = new MediaSessionConnector.PlaybackPreparer() {
        @Override
        public long getSupportedPrepareActions() {
            // prepare-from-search and prepare-from-uri actions
            return 196608L;
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle bundle) {

        }

        @Override
        public void onPrepareFromSearch(String query, Bundle bundle) {
            try {
                // The close action passes null to notificationManager.setPlayer; each new queue
                // hands the player back before playback starts.
                if(player != null)
                    notificationManager.setPlayer(player);
                // The bundle must carry an ArrayList of QueueItem under the track key. A wrong
                // type fails at the cast. A missing key gives null tracks, which throw once the
                // loop below walks them. Both cases end in the catch and its toast.
                ArrayList<QueueItem> tracks = (ArrayList<QueueItem>)bundle.getSerializable(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.intent_extra_track));
                // A missing index key reads as 0, the first track.
                int currentIndex = bundle.getInt(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_index_string));
                // The new queue replaces the previous one outright; the previous tracks and index
                // are dropped.
                queue = new PlaybackQueue(tracks, currentIndex);
                setQueue(queue);

                MediaSourceFactory dataSourceFactory =
                        new MediaSourceFactory(ServicePlayNew.this, ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.mozilla_string), null);
                // The same ConcatenatingMediaSource object is cleared and refilled rather than
                // replaced, so onPlayerError and the player keep working on one playlist instance.
                playlist.clear();

                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // The playlist is rebuilt from queue.tracks in the same order, so a playlist
                // position equals a queue.tracks index. The error handler and
                // onPositionDiscontinuity(int) both rely on that match.
                for(QueueItem i : queue.tracks) {
                    // Each source plays the item's getUri result: its local file when downloaded
                    // is set, otherwise its network URL.
                    playlist.addMediaSource(new ExtractorMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(extractorsFactory)
                            .createMediaSource(i.getUri()));
                }

                // Preparing the whole playlist lets the player move from track to track on its
                // own; onPositionDiscontinuity then copies the new window index into queue.index.
                player.prepare(playlist);
                // If seekTo throws for the requested index, playback starts from the first track
                // instead.
                try {
                    player.seekTo(currentIndex, 0L);
                } catch (Exception e) {
                    player.seekTo(0, 0L);
                }

                // Playback starts only when focus is granted; otherwise the playlist stays
                // prepared and paused at the chosen track.
                if(requestAudioFocus())
                    player.setPlayWhenReady(true);
            } catch (Exception error) {
                error.printStackTrace();
                // Any failure while building the queue is shown to the user as a long toast with
                // the exception message.
                Toast.makeText(ServicePlayNew.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle bundle) {

        }

        @Override
        public void onCommand(Player player, String command, Bundle bundle, ResultReceiver resultReceiver) {

        }

        @Override
        public String[] getCommands() {
            return new String[0];
        }

        @Override
        public void onPrepare() {

        }
    };

    /**
     * Holds the track list and the index of the playing item. tracks is the list object taken from
     * the bundle, and its order must match the playlist's sources.
     */
    public static class PlaybackQueue implements Serializable {
        public ArrayList<QueueItem> tracks;
        public int index;

        public PlaybackQueue(ArrayList<QueueItem> tracks, int index){
            this.tracks = tracks;
            this.index = index;
        }

        /**
         * Returns null once index is at or past the end of the list. For example, after
         * onPlayerError removes the last of three tracks at index 2, the size is 2 and this
         * returns null until index changes.
         */
        public QueueItem currentItem() {
            if (tracks.size() > index)
                return tracks.get(index);
            else
                return null;
        }

        /**
         * Removes the item at index without moving index, so the returned value now points at the
         * item that came after it, or at the end of the list. onPlayerError removes the same
         * position from the playlist.
         */
        public int removeCurrent() {
            tracks.remove(index);
            return index;
        }
    }

    /**
     * Serializable so that a list of items can travel in a bundle to onPrepareFromSearch. An item
     * is built from either a Song or a MediaItem, and it plays its local file when one was found
     * at construction.
     */
    public static class QueueItem implements Serializable {
        int id;
        String title;
        String thumbnailUrl;
        String url;
        String channel;
        /**
         * Null for items built from a MediaItem, which hides the notification's download action
         * and makes the download handler return early.
         */
        Song song;
        /**
         * Set only at construction, when the local file was found; getUri then plays localFile
         * instead of url.
         */
        boolean downloaded;
        File localFile;
        /**
         * songTitle and artist are set only when the title contains the separator exactly once;
         * otherwise they stay null and the notification falls back to title and channel.
         */
        String songTitle;
        String artist;

        /**
         * url keeps song.link when it already starts with the service_player_http_string resource;
         * otherwise the service_player_https_string resource is put in front of it.
         */
        public QueueItem(Song song, Context context) {
            id = song.id;
            title = song.title;
            thumbnailUrl = song.thumbnailUrl;
            url = song.link.startsWith(
                    ResourceStrings.getDecodedString(context, R.string.service_player_http_string)) ?
                    song.link :
                    ResourceStrings.getDecodedString(context, R.string.service_player_https_string) + song.link;
            channel = song.channel;
            this.song = song;
            // Failures in the local-file and title checks are only printed. downloaded then stays
            // false and songTitle and artist stay null, so the item still streams from url.
            try {
                if (song.hasLocalFile) {
                    File path = song.getLocalFile(context, 0);
                    // A local file counts only when the song reports itself downloaded and the
                    // file returned exists on disk.
                    if (song.isDownloaded() && path != null && path.exists()) {
                        downloaded = true;
                        localFile = path;
                    }
                }
                // For a title of the form A<sep>B, artist becomes A and songTitle becomes B, each
                // trimmed. A title ending in the separator splits into one element, so split[1]
                // throws and the catch leaves both fields null.
                if(StringUtils.countMatches(song.title, ResourceStrings.getDecodedString(context, R.string.dash_string)) == 1){
                    String[] split = song.title.split(ResourceStrings.getDecodedString(context, R.string.dash_string));
                    songTitle = split[1].trim();
                    artist = split[0].trim();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        /**
         * Builds an item with no Song. channel repeats the title, url is the resource pattern
         * filled with item.url, and the file at item.path decides local playback. Nothing here is
         * wrapped in a try, so an exception reaches the caller.
         */
        public QueueItem(MediaItem item, Context context){
            id = item.urlHash;
            title = item.title;
            channel = item.title;
            url = String.format(ResourceStrings.getDecodedString(context, R.string.service_player_youtube_string), item.url);
            // A null thumbnail makes getThumbnailUrl derive one from the video id in url.
            thumbnailUrl = null;
            File localFile = new File(item.path);
            if(localFile.exists()) {
                downloaded = true;
                this.localFile = localFile;
            }
            // Uses the same single-separator rule as the Song constructor, with the artist before
            // the separator.
            if(StringUtils.countMatches(item.title, ResourceStrings.getDecodedString(context, R.string.dash_string)) == 1){
                String[] split = item.title.split(ResourceStrings.getDecodedString(context, R.string.dash_string));
                songTitle = split[1].trim();
                artist = split[0].trim();
            }
        }

        /**
         * onPrepareFromSearch turns this into one media source per item. The choice between file
         * and URL was fixed when the item was built.
         */
        public Uri getUri() {
            if (downloaded) {
                return Uri.fromFile(localFile);
            }
            else
                return Uri.parse(url);
        }

        /**
         * When no thumbnail URL is stored, fills a resource pattern with the id that
         * LinkSearchTask.extractVideoId takes from url. Any exception on the way returns null.
         */
        public String getThumbnailUrl(Context context) {
            try {
                if (thumbnailUrl == null || thumbnailUrl.isEmpty()) {
                    return String.format(
                            ResourceStrings.getDecodedString(context, R.string.service_player_youtube_thumbnail_string),
                            LinkSearchTask.extractVideoId(url));
                } else {
                    return thumbnailUrl;
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            return null;
        }
    }

    /**
     * True only when playback is wanted and the player is neither idle nor ended, so buffering
     * with playWhenReady set counts as playing.
     */
    public boolean isPlaying() {
        return player != null && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady();
    }

    /**
     * Registered on the service context, because the noisy intent is a system broadcast that the
     * local broadcast manager would not deliver.
     */
    private void registerNoisyReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(becomingNoisyReceiver, intentFilter);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try {
            error.printStackTrace();
            // The failing track is removed at the same index from both queue.tracks and playlist,
            // which keeps the two aligned. When player.hasNext() is true, playback resumes at that
            // index, which now holds the track that followed the failed one. Otherwise it restarts
            // at position 0 if any track is left, and calls player.stop(true) when the list is
            // empty.
            if(player.hasNext()) {
                // removeCurrent depends on queue.index matching the failing window, which
                // onPositionDiscontinuity keeps up to date. Example: a failure at index 1 of four
                // tracks leaves three in both lists, and seekTo(1) plays the former third track.
                int index = queue.removeCurrent();
                playlist.removeMediaSource(index);
                // Prepare is called again because an error leaves the player idle, and it cannot
                // play until it is prepared.
                player.prepare(playlist);
                player.seekTo(index, 0L);
                player.setPlayWhenReady(true);
            } else {
                // Example: three tracks with a failure at index 2 and no next track leaves two in
                // both lists, and playback restarts at index 0. With a single track both lists
                // become empty, and stop(true) resets the player.
                int index = queue.removeCurrent();
                playlist.removeMediaSource(index);
                if(playlist.getSize() > 0) {
                    player.prepare(playlist);
                    player.seekTo(0, 0L);
                    player.setPlayWhenReady(true);
                } else {
                    player.stop(true);
                }
            }
        } catch (Exception error1) {
            error1.printStackTrace();
        }
    }

    /**
     * Pausing on a permanent or transient loss happens only when the pause-on-focus preference is
     * true, which is its default. Ducking only lowers the volume. Any other focus value falls
     * through the switch with no effect.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (player != null) {
                        // pausedByFocusLoss is set only on a transient loss, so only that kind of
                        // pause resumes on regaining focus. A pause from a permanent loss stays
                        // paused until the user resumes. onPlayerStateChanged(boolean, int) clears
                        // the flag whenever playback stops or playWhenReady turns false.
                        if (pausedByFocusLoss && !player.getPlayWhenReady())
                            player.setPlayWhenReady(true);
                        // This undoes the player.setVolume(0.3f) of the duck case, so it runs even
                        // when nothing was paused.
                        player.setVolume(1.0f);
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (player != null && player.getPlayWhenReady()
                            && PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(ResourceStrings.getDecodedString(this, R.string.settings_pause_on_focus_key), true)) {
                        player.setPlayWhenReady(false);
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (player != null && player.getPlayWhenReady()
                            && PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(ResourceStrings.getDecodedString(this, R.string.settings_pause_on_focus_key), true)) {
                        player.setPlayWhenReady(false);
                        pausedByFocusLoss = true;
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
                break;
            // Plays on at 0.3 volume instead of pausing; the focus-gain case restores 1.0.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (player != null)
                        player.setVolume(0.3f);
                } catch (Exception error) {
                    error.printStackTrace();
                }
                break;
        }
    }

    /**
     * Null after onDestroy.
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Null before the first queue is set, or when queue.index is past the end of the list.
     */
    public QueueItem getCurrentItem(){
        if(queue != null) {
            return queue.currentItem();
        } else {
            return null;
        }
    }

    /**
     * Only a client whose package name equals this app's package gets a root; returning null
     * refuses every other browser connection.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String s, int i, Bundle bundle) {
        if (TextUtils.equals(s, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    /**
     * Sends null, so connected browsers get no browsable children.
     */
    @Override
    public void onLoadChildren(String s, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    /**
     * Releases any MediaPlayer that reports completion to this listener; playback in this service
     * itself runs on the ExoPlayer instance.
     */
    @Override
    public void onCompletion(MediaPlayer media) {
        if(media != null)
            media.release();
    }

    /**
     * Supplies the notification's texts, artwork and tap intent from the queue's current item each
     * time the notification manager rebuilds.
     */
    private class NotificationAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * Uses the split song title first, then the full title, then the blank value from
         * ResourceStrings when queue.index is past the end of the list.
         */
        @Override
        public String getCurrentContentTitle(Player exoPlayer) {
            if(queue.currentItem() != null && queue.currentItem().songTitle != null && !queue.currentItem().songTitle.isEmpty()) {
                return queue.currentItem().songTitle;
            } else if(queue.currentItem() != null) {
                return queue.currentItem().title;
            } else {
                return ResourceStrings.getBlankValue();
            }
        }

        /**
         * Uses the artist first, then channel, which for items built from a MediaItem is the same
         * as the title.
         */
        @Override
        public String getCurrentContentText(Player exoPlayer) {
            if(queue.currentItem() != null && queue.currentItem().artist != null && !queue.currentItem().artist.isEmpty()) {
                return queue.currentItem().artist;
            } else if(queue.currentItem() != null) {
                return queue.currentItem().channel;
            } else {
                return ResourceStrings.getBlankValue();
            }
        }

        /**
         * Starts as the launcher icon and is replaced by each thumbnail that loads. Until a new
         * track's art arrives, the notification shows the previous track's art.
         */
        private Bitmap defaultArtwork = BitmapFactory.decodeResource(ServicePlayNew.this.getResources(), R.mipmap.ic_launcher);

        /**
         * Returns a bitmap at once. When online, it also starts a new thread to load the thumbnail
         * and hands the result over through callback. When offline, it decodes the launcher icon
         * again on every call.
         */
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            try {
                if (queue.currentItem() == null) return defaultArtwork;
                if(isNetworkAvailable()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // Picasso's get() loads synchronously and blocks, which is why the
                                // load runs on its own thread rather than the caller's.
                                Bitmap b = PicassoHolder.getInstance(ServicePlayNew.this)
                                        .load(queue.currentItem().getThumbnailUrl(ServicePlayNew.this))
                                        .get();
                                if (b != null) {
                                    b.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                                    defaultArtwork = b;
                                    callback.onBitmap(b);
                                } else if(defaultArtwork != null) {
                                    callback.onBitmap(defaultArtwork);
                                }
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }
                    }).start();
                    return defaultArtwork;
                } else
                    return BitmapFactory.decodeResource(ServicePlayNew.this.getResources(), R.mipmap.ic_launcher);
            } catch (Exception error) {
                error.printStackTrace();
            }
            return null;
        }

        /**
         * Tapping the notification opens MainActivity as a launcher intent. Request code 0 with
         * FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds. If building it throws, a
         * PendingIntent for an empty intent is returned, so the notification still has a content
         * intent.
         */
        @Override
        public android.app.PendingIntent createCurrentContentIntent(Player exoPlayer) {
            try {
                Intent openApp = new Intent(ServicePlayNew.this, MainActivity.class);
                openApp.setAction(Intent.ACTION_MAIN);
                openApp.addCategory(Intent.CATEGORY_LAUNCHER);
                android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(ServicePlayNew.this, 0, openApp, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
                return pendingIntent;
            } catch (Exception error) {
                error.printStackTrace();
                return android.app.PendingIntent.getActivity(ServicePlayNew.this, 0, new Intent(), android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        @Override
        public String getCurrentSubText(Player exoPlayer) {
            return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(exoPlayer);
        }
    }

    /**
     * Order matters. The session token goes to the browser base class, then the connector takes
     * the player with mediaSessionCallback as its preparer, and the notification manager gets the
     * same token, so system media controls drive this session. The 3 passed below is the same
     * number used by startForeground in onStartCommand and by cancel in onDestroy.
     */
    private void initNotification(){
        mediaSession = new MediaSessionCompat(this, getPackageName());
        setSessionToken(mediaSession.getSessionToken());
        mediaSessionConnector = new MediaSessionConnector(
                mediaSession);

        mediaSessionConnector.setPlayer(player, mediaSessionCallback, null);

        mediaSession.setActive(true);

        notificationManager = new NotificationManager(
                this,
                ResourceStrings.getDecodedString(this, R.string.notification_channel_play),
                3,
                new ServicePlayNew.NotificationAdapter(),
                new PlayerNotificationManager.CustomActionReceiver() {
                    @Override
                    public void onCustomAction(Player exoPlayer, String action, Intent extras) {
                        // action is the intent action of the broadcast built in
                        // createCustomActions, so it is compared with the same resource strings
                        // used there.
                        if(action.equals(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_download_string))) {
                            // The download is skipped when there is no current item, no Song, or
                            // the song is already marked downloaded.
                            if(getCurrentItem() != null) {
                                if(getCurrentItem().song == null
                                        || DownloadStore.getInstance(ServicePlayNew.this).isDownloaded(getCurrentItem().song.videoId, 0))
                                    return;
                                Song song = getCurrentItem().song;
                                if(song != null) {
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ServicePlayNew.this,
                                            ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.notification_channel_service));
                                    // This local variable shadows the field of the same name,
                                    // which is why the player notification is reached through
                                    // ServicePlayNew.this below.
                                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ServicePlayNew.this);
                                    PendingIntent contentIntent = PendingIntent.getService(ServicePlayNew.this, 0, new Intent(), 0);
                                    builder.setContentTitle(song.title)
                                            .setContentText(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.string_resource_062))
                                            .setContentIntent(contentIntent)
                                            .setProgress(100, 0, true)
                                            .setSmallIcon(android.R.drawable.stat_sys_download);
                                    // The progress notification uses song.id as its id, so each
                                    // song gets its own entry, and the failure branch can cancel
                                    // it by the same id.
                                    notificationManager.notify(song.id, builder.build());
                                    // Setting downloadQueued keeps the download action out of the
                                    // list until the completion broadcast, the next ready state,
                                    // or a failed URL resolve clears it. Each change is followed
                                    // by ServicePlayNew.this.notificationManager.invalidate().
                                    downloadQueued = true;
                                    ServicePlayNew.this.notificationManager.invalidate();
                                    Intent intent = new Intent(ServicePlayNew.this, ServiceDownloadCustom.class);
                                    // The URL is resolved synchronously inside the action
                                    // callback. A null result cancels the progress notification
                                    // and brings the download action back.
                                    song.streamUrl = AudioUrlResolver.resolveAudioUrl(song.link);
                                    if(song.streamUrl != null) {
                                        intent.putExtra(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.intent_extra_url), song.streamUrl);
                                        intent.putExtra(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.intent_extra_track), song);
                                        intent.putExtra(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.intent_extra_download_type), 0);
                                        intent.putExtra(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.intent_extra_engine_id), 3);

                                        ServicePlayNew.this.startService(intent);
                                    } else {
                                        notificationManager.cancel(song.id);
                                        downloadQueued = false;
                                        ServicePlayNew.this.notificationManager.invalidate();
                                    }
                                }
                            }
                        } else if(action.equals(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_close_string))) {
                            // Setting the notification's player to null makes the notification
                            // manager cancel its notification, and stopForeground(true) removes
                            // the foreground notification too.
                            player.stop();
                            ServicePlayNew.this.notificationManager.setPlayer(null);
                            ServicePlayNew.this.stopForeground(true);
                        }
                    }

                    // Builds all three actions, each a package-scoped broadcast whose intent
                    // action equals its map key. That key is the string onCustomAction later
                    // receives, and getCustomActions chooses which keys are shown.
                    @Override
                    public Map<String, NotificationCompat.Action> createCustomActions(Context context, int id) {
                        Map<String, NotificationCompat.Action> retVal = new HashMap<>();
                        // All three PendingIntents share request code id, but their different
                        // intent actions keep them distinct, so FLAG_CANCEL_CURRENT replaces only
                        // its own one.
                        PendingIntent download = PendingIntent.getBroadcast(
                                context,
                                id,
                                new Intent(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_download_string))
                                        .setPackage(context.getPackageName()),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        NotificationCompat.Action downloadAction = new NotificationCompat.Action(
                                android.R.drawable.stat_sys_download_done,
                                ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_download_string),
                                download);
                        PendingIntent stop = PendingIntent.getBroadcast(
                                context,
                                id,
                                new Intent(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_close_string))
                                        .setPackage(context.getPackageName()),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        NotificationCompat.Action stopAction = new NotificationCompat.Action(
                                android.R.drawable.ic_menu_close_clear_cancel,
                                ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_close_string),
                                stop);
                        PendingIntent downloaded = PendingIntent.getBroadcast(
                                context,
                                id,
                                new Intent(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_downloaded_string))
                                        .setPackage(context.getPackageName()),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        NotificationCompat.Action downloadedAction = new NotificationCompat.Action(
                                android.R.drawable.btn_plus,
                                ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_downloaded_string),
                                downloaded);
                        retVal.put(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_download_string), downloadAction);
                        retVal.put(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_downloaded_string), downloadedAction);
                        retVal.put(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_close_string), stopAction);

                        return retVal;
                    }

                    @Override
                    public List<String> getCustomActions(Player exoPlayer) {
                        List<String> retVal = new ArrayList<>();
                        if(!downloadQueued && getCurrentItem() != null && getCurrentItem().song != null &&
                                !DownloadStore.getInstance(ServicePlayNew.this).isDownloaded(getCurrentItem().song.videoId, 0)) {
                            retVal.add(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_download_string));
                        }
                        retVal.add(ResourceStrings.getDecodedString(ServicePlayNew.this, R.string.service_player_close_string));
                        return retVal;
                    }
                });

        // From here on, the manager follows the player's state and rebuilds the notification as it
        // changes.
        notificationManager.setPlayer(player);
        notificationManager.setOngoing(true);
        // Increments of zero drop the fast-forward and rewind buttons from the notification.
        notificationManager.setFastForwardIncrementMs(0L);
        notificationManager.setRewindIncrementMs(0L);
        // A null stop action removes the built-in stop button; close is offered as a custom action
        // instead.
        notificationManager.setStopAction(null);
        notificationManager.setSmallIcon(android.R.drawable.ic_media_play);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        // Every notification the manager posts is kept and promoted to foreground, and cancelling
        // it leaves foreground and removes the notification.
        notificationManager.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationStarted(int notificationId, Notification notification) {
                try {
                    foregroundNotification = notification;
                    startForeground(notificationId, notification);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onNotificationCancelled(int notificationId) {
                try {
                    stopForeground(true);
                } catch(Exception error) {
                    error.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilt by onPrepareFromSearch and shortened by onPlayerError; its sources stay in the same
     * order as queue.tracks.
     */
    ConcatenatingMediaSource playlist = new ConcatenatingMediaSource();

    /**
     * Asks for lasting music focus, with this service as the listener. A missing AudioManager
     * counts as not granted, while an exception counts as granted, so playback then starts anyway.
     */
    public boolean requestAudioFocus() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager != null
                    ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    : 0;
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception error) {
            error.printStackTrace();
            return true;
        }
    }

    /**
     * Called when the download service reports completion. Clearing downloadQueued and rebuilding
     * lets getCustomActions decide again whether the download action shows.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notificationManager.invalidate();
            downloadQueued = false;
        }
    };

    /**
     * When the start intent carries the startf extra, the service enters foreground at once. It
     * reuses the last player notification or, if none has been posted yet, a placeholder titled
     * with the loading string. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(intent.hasExtra(ResourceStrings.getDecodedString(this, R.string.service_player_startf_string))) {
                if (foregroundNotification == null) {
                    android.app.PendingIntent contentIntent = android.app.PendingIntent.getService(this, 0, new Intent(), 0);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                            ResourceStrings.getDecodedString(this,R.string.notification_channel_play));
                    builder.setContentTitle(ResourceStrings.getDecodedString(this, R.string.download_service_loading))
                            .setContentIntent(contentIntent)
                            .setSmallIcon(android.R.drawable.ic_media_play);
                    foregroundNotification = builder.build();
                }
                startForeground(3, foregroundNotification);
                // Asks the player notification to rebuild, so its own notification can take the
                // place of the placeholder.
                notificationManager.invalidate();
            }
        }
        // Every intent, including null, is passed to MediaButtonReceiver, which acts only on media
        // button intents and forwards them to the session.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return START_NOT_STICKY;
    }

    private void setQueue(PlaybackQueue queue) {
        this.queue = queue;
    }

    /**
     * A missing connectivity service or any exception counts as offline; only an active network
     * that reports connected counts as online.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Locks go first and the notification is detached before player.release(). Then player is
        // nulled, so the null checks in isPlaying, the noisy receiver and the focus handler skip
        // it.
        releaseLocks();
        notificationManager.setPlayer(null);
        player.release();
        player = null;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Abandoning focus stops further focus callbacks from reaching onAudioFocusChange once
            // the player is gone.
            audioManager.abandonAudioFocus(this);
        }
        unregisterReceiver(becomingNoisyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleteReceiver);
        mediaSession.release();
        // Removes any notification still posted under id 3, the id used by onStartCommand and the
        // notification manager.
        NotificationManagerCompat.from(this).cancel(3);
        super.onDestroy();
    }

    /**
     * Writes the preference and shows a centred toast only when the value differs from the stored
     * one. When initPlayer applies the stored value at startup, it matches, so no toast appears.
     */
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (preferences.getBoolean(ResourceStrings.getDecodedString(this, R.string.service_player_shf_string), false) != shuffleModeEnabled) {
                preferences.edit().putBoolean(ResourceStrings.getDecodedString(this, R.string.service_player_shf_string), shuffleModeEnabled).apply();
                Toast toast = Toast.makeText(this,
                        shuffleModeEnabled ? ResourceStrings.getDecodedString(this, R.string.service_player_shuffle_enabled)
                                : ResourceStrings.getDecodedString(this, R.string.service_player_shuffle_disabled),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Works like the shuffle handler. Off and all have their own texts, and any other mode shows
     * the repeat-one text. For example, restoring the stored 2 at startup matches the stored
     * value, so no toast appears.
     */
    @Override
    public void onRepeatModeChanged(int repeatMode) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (preferences.getInt(ResourceStrings.getDecodedString(this, R.string.service_player_rpt_string), 2) != repeatMode) {
                preferences.edit().putInt(ResourceStrings.getDecodedString(this, R.string.service_player_rpt_string), repeatMode).apply();
                Toast toast = Toast.makeText(this,
                        repeatMode == Player.REPEAT_MODE_OFF ? ResourceStrings.getDecodedString(this, R.string.service_player_repeat_none)
                                : repeatMode == Player.REPEAT_MODE_ALL ? ResourceStrings.getDecodedString(this, R.string.service_player_repeat_all)
                                : ResourceStrings.getDecodedString(this, R.string.service_player_repeat_one),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Called when the timeline and/or manifest has been refreshed.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
    }

    /**
     * Called when the available or selected tracks change.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.EventListener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onSeekProcessed() {
        Player.EventListener.super.onSeekProcessed();
    }
}
