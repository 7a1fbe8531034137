/*
 * Downloads a track's audio or video inside a foreground Android service and reports progress
 * through notifications and an optional ResultReceiver. onStartCommand either cancels a running
 * transfer or posts notifications, picks a unique output file and starts a DownloadTask thread,
 * which hands the URL to FileDownloader and reacts to its listener callbacks. Running transfers
 * live in the shared downloads map, keyed by video id plus a suffix for video, and cancelDownload
 * removes entries and stops the service once the map is empty. Failures go through
 * onDownloadFailed, which cancels on interruption, restarts the service with the same intent for a
 * retry, or reports a final failure. Completion triggers tagging or media scanning, a
 * DownloadStore entry and a local broadcast.
 */
package com.renlario.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.renlario.mzy.R;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each start request carries everything a download needs in its intent extras; the service itself
 * keeps only the downloads map and the shared contentIntent between requests.
 */
public class ServiceDownloadCustom extends Service {

    /**
     * Retry cap checked in onDownloadFailed against track.retryCount, which is incremented before
     * the check, so a failure becomes final once the count reaches 2.
     */
    private static int maxRetries = 2;

    /**
     * A concurrent map because DownloadTask threads insert entries while cancelDownload reads and
     * removes them from the main thread and from listener callbacks. Keys are the video id plus
     * the video_string_extra suffix for type 1 and a blank suffix otherwise, so the audio and
     * video downloads of one track can run side by side.
     */
    private Map<String, BaseDownloadTask> downloads = new ConcurrentHashMap<>();

    /**
     * Reassigned on every track request and reused by the DownloadTask notifications; it wraps an
     * empty service Intent.
     */
    private PendingIntent contentIntent;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {

        // Stop requests carry the video id under the stop extra; type and id fall back to 0 when
        // their extras are missing, so type 0 selects the audio key.
        if (intent != null && intent.hasExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_stop))) {

            final String videoId = intent.getStringExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_stop));
            final int type = intent.getIntExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_type), 0);
            final int id = intent.getIntExtra(ResourceStrings.getDecodedString(this, R.string.id_string_name), 0);
            final ResultReceiver receiver = intent.getParcelableExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_receiver));

            // Pauses and unregisters the matching transfer, and stops the service with this
            // startId if nothing else is running.
            cancelDownload(videoId, id, type, receiver, startId);

            // START_NOT_STICKY keeps the system from recreating the service with a null intent
            // after it is killed.
            return START_NOT_STICKY;

        } else if (intent != null && intent.hasExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_track))) {

            // Any start request carrying a track extra begins a new download.
            contentIntent = PendingIntent.getService(this, 0, new Intent(), 0);
            NotificationCompat.Builder mBuilderC = new NotificationCompat.Builder(this,
                    ResourceStrings.getDecodedString(this, R.string.notification_channel_service));
            mBuilderC.setContentTitle(ResourceStrings.getDecodedString(this, R.string.download_service_running)).setContentIntent(contentIntent).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done);
            // The service notification always uses id 1, so concurrent downloads share one
            // foreground notification while each track gets its own notification below.
            startForeground(1, mBuilderC.build());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
                    ResourceStrings.getDecodedString(this, R.string.notification_channel_download));
            mBuilder.setGroup(ResourceStrings.getDecodedString(this, R.string.service_group_dl_string));

            // type defaults to 0 (audio) and sourceType to -1 when their extras are missing;
            // sourceType later selects the file extension and the tagging path.
            final Song track = (Song) intent.getSerializableExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_track));
            final int type = intent.getIntExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_download_type), 0);
            final int sourceType = intent.getIntExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_engine_id), -1);
            // An explicit url extra overrides whatever URL the serialized track carried.
            if (intent.hasExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_url))) {
                track.url = intent.getStringExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_url));
            }

            // The bar stays indeterminate until progress callbacks give a real percentage.
            mBuilder.setContentTitle(track.title).setContentText(ResourceStrings.getDecodedString(this, R.string.string_resource_062))
                    .setContentIntent(contentIntent).setProgress(100, 0, true).setSmallIcon(android.R.drawable.stat_sys_download);
            // Video downloads use notification ids offset by 1000
            notificationManager.notify(track.id + (type == 0 ? 0 : 1000),mBuilder.build());

            final ResultReceiver receiver;

            // The receiver is optional; when present it is told at once, under result code 8366,
            // which track id, engine and type were queued.
            if (intent.hasExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_receiver))) {
                receiver = intent.getParcelableExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_receiver));

                Bundle extras = new Bundle();
                extras.putInt(ResourceStrings.getDecodedString(this, R.string.id_string_name), track.id);
                extras.putInt(ResourceStrings.getDecodedString(this, R.string.intent_extra_engine_id), sourceType);
                extras.putInt(ResourceStrings.getDecodedString(this, R.string.intent_extra_download_type), type);

                receiver.send(8366, extras);
            } else {
                receiver = null;
            }

            // The engine id is stored on the track so it travels with the track in every bundle
            // sent to the receiver.
            track.engineId = sourceType;

            // buildOutputFile returns null only when there is no download directory.
            final File file = buildOutputFile(track, type, sourceType);

            if (file != null) {

                // Each request gets its own thread; from then on results arrive through the
                // FileDownloader listener callbacks.
                new Thread(new DownloadTask(track, file, receiver, type, startId, intent, this, sourceType)).start();

            } else {

                // With a null file, onDownloadFailed counts the failure as no space, so no retry
                // is attempted and the no-space message is shown.
                onDownloadFailed(null, intent, new IOException(ResourceStrings.getDecodedString(this, R.string.no_space_let_text)), track, type, startId, sourceType);

            }

        }

        return START_NOT_STICKY;
    }

    /**
     * Holds one request's parameters so the listener callbacks can reach them; run builds the
     * FileDownloader task, registers it in downloads and starts it.
     */
    public class DownloadTask implements Runnable {

        private Song track;
        private File file;
        private ResultReceiver receiver;
        private int type;
        private int startId;
        private Intent intent;
        private Context context;
        private int sourceType;

        /**
         * Set at construction, so a progress callback within the first second after construction
         * updates the receiver but not the notification.
         */
        private long lastUpdateTime = System.currentTimeMillis();

        DownloadTask(Song track, File file, ResultReceiver receiver, int type, int startId, Intent intent, Context context, int sourceType){
            this.track = track;
            this.file = file;
            this.receiver = receiver;
            this.type = type;
            this.startId = startId;
            this.intent = intent;
            this.context = context;
            this.sourceType = sourceType;
        }

        @Override
        public void run() {

            try {

                // notificationManager may be null, so every notify and cancel below checks it
                // first.
                final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context,
                        ResourceStrings.getDecodedString(this.context, R.string.notification_channel_download));

                // setCallbackProgressTimes(50) limits how often progress is reported, and
                // setAutoRetryTimes(2) lets the library retry twice on its own before error fires;
                // these retries are separate from the service-level retries counted by maxRetries.
                BaseDownloadTask task = FileDownloader.getImpl().create(track.url).setPath(file.getAbsolutePath()).setCallbackProgressTimes(50).setAutoRetryTimes(2)
                        .setListener(new FileDownloadListener() {
                            /** Set when connected drops the transfer; later callbacks are then ignored. */
                            private boolean dropped;

                            @Override
                            protected boolean isInvalid() {
                                return dropped;
                            }

                            @Override
                            protected void started(BaseDownloadTask task) {

                                // Switches the notification to the started text while keeping the
                                // bar indeterminate, since total size is not known yet.
                                mBuilder.setGroup(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.service_group_dl_string)).setContentTitle(track.title)
                                        .setContentText(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.string_resource_042))
                                        .setContentIntent(contentIntent).setProgress(100, 0, true).setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setOngoing(false).setChannelId(ResourceStrings.getDecodedString(context, R.string.notification_channel_download)).build();
                                if (notificationManager != null) {
                                    notificationManager.notify(track.id + (type == 0 ? 0 : 1000),mBuilder.build());
                                }

                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {

                                // The library's retries are already used up when this runs, so
                                // this is a final error for this attempt.
                                e.printStackTrace();

                                try {

                                    String err = e.getMessage();

                                    // Falls back to a generic message when the exception has none.
                                    if (err == null || err.isEmpty()) {
                                        err = ResourceStrings.getDecodedString(context, R.string.yt_error_msg);
                                    }

                                    e.printStackTrace();

                                    mBuilder.setChannelId(ResourceStrings.getDecodedString(context, R.string.notification_channel_download)).setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(track.title);
                                    mBuilder.setProgress(0, 0, false).setContentText(err).setOngoing(false);

                                    if (notificationManager != null && track != null) {
                                        notificationManager.notify(track.id + (type == 0 ? 0 : 1000), mBuilder.build());
                                    }

                                    // onDownloadFailed posts its own notification under the same
                                    // id, replacing the one just shown, and may restart the
                                    // service for a retry.
                                    onDownloadFailed(file, intent, e, track, type, startId, sourceType);

                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }

                                // Runs outside the try so the map entry is removed and the stop
                                // check happens even if the failure handling threw.
                                cancelDownload(track.videoId, track.id, type, receiver, startId);

                            }

                            @Override
                            protected void blockComplete(BaseDownloadTask task) {

                            }

                            @Override
                            protected void pending(BaseDownloadTask task, int sofar, int total) {

                            }

                            @Override
                            protected void retry(BaseDownloadTask task, Throwable e, int retryingTimes, int sofar) {

                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int sofar, int total) {

                                // The division is done in double before truncation, so 2,500,000
                                // of 10,000,000 bytes gives 25, and anything under 1% gives 0.
                                final int prog = (int) ((double) sofar / total * 100);

                                try {

                                    if (receiver != null) {

                                        Bundle bundle = new Bundle();
                                        bundle.putInt(ResourceStrings.getDecodedString(context, R.string.handler_progress), prog);
                                        bundle.putInt(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.id_string_name), track.id);
                                        bundle.putInt(ResourceStrings.getDecodedString(context, R.string.intent_extra_download_type), type);
                                        bundle.putSerializable(ResourceStrings.getDecodedString(context, R.string.intent_extra_track), track);
                                        // The receiver gets result code 8344 on every callback;
                                        // only the notification is throttled.
                                        receiver.send(8344, bundle);

                                    }

                                    // Integer division by 1000 of the task's reported speed; the
                                    // result is formatted into the progress text.
                                    final int remSec = task.getSpeed() / 1000;

                                    // Update the notification at most once per second.
                                    if (lastUpdateTime < System.currentTimeMillis() - 1000) {

                                        mBuilder.setChannelId(ResourceStrings.getDecodedString(context, R.string.notification_channel_download)).setProgress(100, prog, false).setContentText(String.format(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.string_resource_043), remSec)).setOngoing(false);
                                        if (notificationManager != null) {
                                            notificationManager.notify(track.id + (type == 0 ? 0 : 1000), mBuilder.build());
                                        }

                                        // The timestamp moves only when a notification was
                                        // actually posted, so updates land roughly one second
                                        // apart.
                                        lastUpdateTime = System.currentTimeMillis();

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int sofar, int total) {

                                // A total below 1000 is handled as a failure: 512 fails, 1000
                                // passes. The transfer and its file are dropped without further
                                // callbacks, so it is never reported as completed or paused.
                                if (total < 1000) {
                                    dropped = true;
                                    // Removes the library's record of this task and its file so
                                    // nothing resumes from the partial data.
                                    FileDownloader.getImpl().clear(task.getId(), file.getAbsolutePath());
                                    onDownloadFailed(file, intent, new Exception(ResourceStrings.getDecodedString(context, R.string.exception_length)), track, type, startId, sourceType);
                                }

                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {

                                // Completion text is set first; the final notification below may
                                // replace it or be cancelled depending on the clear setting.
                                mBuilder.setChannelId(ResourceStrings.getDecodedString(context, R.string.notification_channel_download)).setSmallIcon(android.R.drawable.stat_sys_download_done);
                                mBuilder.setProgress(0, 0, false)
                                        .setContentText(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.string_resource_037)).setOngoing(false);
                                if (receiver != null) {

                                    Bundle bundle = new Bundle();
                                    bundle.putInt(ResourceStrings.getDecodedString(context, R.string.handler_progress), 100);
                                    bundle.putInt(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.id_string_name), track.id);
                                    bundle.putSerializable(ResourceStrings.getDecodedString(context, R.string.handler_file), file);
                                    bundle.putSerializable(ResourceStrings.getDecodedString(context, R.string.intent_extra_track), track);
                                    bundle.putInt(ResourceStrings.getDecodedString(context, R.string.intent_extra_download_type), type);
                                    // Same 8344 code as progress, now with 100 and the output
                                    // file, so the receiver can tell completion by the progress
                                    // value.
                                    receiver.send(8344, bundle);

                                }

                                final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ServiceDownloadCustom.this);

                                // Tagging runs only when the tag setting is on; otherwise the file
                                // is only media-scanned in the else branch.
                                if (defaultSharedPreferences.getBoolean(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.settings_tag_key), false)) {

                                    try {

                                        // Audio from engines other than 3 and 10 is tagged with
                                        // TagEditor, and only when the file exists.
                                        if ((sourceType != 3 && sourceType != 10) && file != null && file.exists() && type == 0) {

                                            Runtime runtime = Runtime.getRuntime();
                                            long usedSize = runtime.totalMemory() - runtime.freeMemory();
                                            long maxSize = runtime.maxMemory();
                                            long heapSize = (maxSize - usedSize);

                                            // Tagging loads the file into memory, so only do it for small files with enough free heap.
                                            if (file.length() >= 30 * 1024 * 1024 || heapSize <= (file.length() * 2) + (5 * 1024 * 1024)) {

                                                try {

                                                    // Too big or too little heap: the file is only
                                                    // indexed, without tags. For a 10 MB file the free
                                                    // heap must exceed 25 MB (twice the size plus 5 MB);
                                                    // at 20 MB free it is only scanned, and any file of
                                                    // 30 MB or more is never tagged.
                                                    new MediaScanner(context, file);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else {

                                                // Tagging runs on its own thread so the listener
                                                // callback returns at once.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        try {
                                                            // The thumbnail and tag settings are passed in as
                                                            // flags for the editor.
                                                            TagEditor tagger = new TagEditor(track, file, context,
                                                                    defaultSharedPreferences.getBoolean(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.settings_thumb_key), false),
                                                                    defaultSharedPreferences.getBoolean(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.settings_tag_key), true));
                                                            tagger.writeTags();

                                                            try {

                                                                // The scan runs after tagging succeeds and also in
                                                                // the catch below, so the file is indexed even when
                                                                // tagging fails.
                                                                new MediaScanner(context, file);

                                                            } catch (Exception me) {
                                                                me.printStackTrace();
                                                            }

                                                        } catch (Exception e) {

                                                            try {

                                                                new MediaScanner(context, file);

                                                            } catch (Exception me) {
                                                                me.printStackTrace();
                                                            }

                                                            e.printStackTrace();
                                                        }

                                                    }
                                                }).start();

                                            }

                                        } else if (sourceType == 3 || sourceType == 10 || sourceType == 100 && file != null && file.exists()) {

                                            // Reached for engines 3 and 10 of any type, and for
                                            // engine 100 when the file exists and the first branch
                                            // did not apply. When neither branch applies, no
                                            // tagging or media scan happens here. The heap check
                                            // matches the first branch.
                                            Runtime runtime = Runtime.getRuntime();
                                            long usedSize = runtime.totalMemory() - runtime.freeMemory();
                                            long maxSize = runtime.maxMemory();
                                            long heapSize = (maxSize - usedSize);

                                            if (file.length() >= 30 * 1024 * 1024 || heapSize <= (file.length() * 2) + (5 * 1024 * 1024)) {

                                                try {

                                                    new MediaScanner(context, file);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else {

                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        try {

                                                            MetadataWriter writer = new MetadataWriter(ServiceDownloadCustom.this);

                                                            // The album always uses this fixed string.
                                                            String album = ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.string_myt_only);
                                                            String artist;
                                                            String title;

                                                            // When the title contains the dash_string separator
                                                            // exactly once, the part before it becomes the
                                                            // artist and the part after it the title; otherwise
                                                            // the whole title is kept and the artist falls back
                                                            // to the album string.
                                                            if (org.apache.commons.lang3.StringUtils.countMatches(track.title, ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.dash_string)) == 1) {

                                                                String[] info = track.title.split(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.dash_string));
                                                                title = info[1].trim();
                                                                artist = info[0].trim();
                                                                title = TagEditor.sanitize(title);
                                                                artist = TagEditor.sanitize(artist);

                                                            } else {

                                                                title = track.title.trim();
                                                                title = TagEditor.sanitize(title);
                                                                artist = ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.string_myt_only);

                                                            }

                                                            // If no bitmap comes back, the stream stays empty
                                                            // and an empty byte array is written as cover art.
                                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                            Bitmap b = PicassoHolder.getInstance(ServiceDownloadCustom.this).load(track.thumbnailUrl).get();

                                                            if (b != null) {
                                                                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                            }

                                                            writer.writeMetadata(file.getAbsolutePath(), title, album, artist, stream.toByteArray(), ResourceStrings.getBlankValue());

                                                            try {

                                                                new MediaScanner(context, file);

                                                            } catch (Exception me) {
                                                                me.printStackTrace();
                                                            }

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                }).start();

                                            }

                                        }

                                    } catch (Throwable e) {
                                        // Catching Throwable means any failure in the tagging
                                        // setup, errors included, still leads to a media scan.
                                        e.printStackTrace();

                                        try {

                                            new MediaScanner(context, file);

                                        } catch (Exception me) {
                                            me.printStackTrace();
                                        }

                                    }

                                } else {

                                    try {

                                        // With tagging off, the file is only made visible to the
                                        // media index.
                                        new MediaScanner(context, file);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                try {

                                    if (file != null) {
                                        // Recording the download is best effort; a failure is only
                                        // logged and completion continues.
                                        DownloadStore.getInstance(context).addDownload(track.videoId, file.getAbsolutePath(), track.title, type);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The extra keys here are literal strings, unlike the
                                // resource-based keys used in receiver bundles.
                                Intent local = new Intent("INTENT_DOWNLOAD_COMPLETED").putExtra("id", track.id)
                                        .putExtra("file", file)
                                        .putExtra("type", type)
                                        .putExtra("track", track);

                                // A local broadcast stays inside this app's process.
                                android.support.v4.content.LocalBroadcastManager.getInstance(ServiceDownloadCustom.this).sendBroadcast(local);

                                // With the clear setting on, the notification disappears on
                                // completion; otherwise it is rewritten to open the file.
                                if (defaultSharedPreferences.getBoolean(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.settings_clear_key), false)) {
                                    if (notificationManager != null) {
                                        notificationManager.cancel(track.id + (type == 0 ? 0 : 1000));
                                    }
                                } else {
                                    mBuilder.setChannelId(ResourceStrings.getDecodedString(context, R.string.notification_channel_download)).setContentIntent(contentIntent);

                                    mBuilder.setContentText(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.string_resource_064))
                                            .setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(0, 0, false).setOngoing(false);

                                    // Creates an Intent for the Activity
                                    Intent notifyIntent = new Intent(Intent.ACTION_VIEW);
                                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // Only types 0 and 1 set data; any other type leaves the view
                                    // intent without a target.
                                    if (type == 0) {
                                        notifyIntent.setDataAndType(UriHelper.getUriForFile(context, file), ResourceStrings.getDecodedString(context, R.string.audio_mpeg));
                                    } else if (type == 1) {
                                        notifyIntent.setDataAndType(UriHelper.getUriForFile(context, file), ResourceStrings.getDecodedString(context, R.string.video_mpeg));
                                    }

                                    UriHelper.prepareViewIntent(notifyIntent);

                                    // Creates the PendingIntent
                                    PendingIntent notifyPendingIntent =
                                            PendingIntent.getActivity(
                                                    context,
                                                    0,
                                                    notifyIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            );

                                    mBuilder.setContentIntent(notifyPendingIntent);
                                    // Auto-cancel removes the notification once it is tapped.
                                    mBuilder.setAutoCancel(true);

                                    if (notificationManager != null) {
                                        notificationManager.notify(track.id + (type == 0 ? 0 : 1000), mBuilder.build());
                                    }

                                }

                                // Removes the finished task from the map and stops the service if
                                // it was the last one.
                                cancelDownload(track.videoId, track.id, type, receiver, startId);

                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {

                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int sofar, int total) {

                                // This callback can follow cancelDownload's own pause, after the
                                // entry is already removed; the nested call then only repeats the
                                // stop check.
                                if (notificationManager != null) {
                                    notificationManager.cancel(track.id + (type == 0 ? 0 : 1000));
                                }
                                cancelDownload(track.videoId, track.id, type, receiver, startId);

                            }

                        });

                // Registered before start so cancelDownload can find it as soon as callbacks
                // begin; the key must match the one built in cancelDownload.
                downloads.put(track.videoId + (type == 1 ? ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.video_string_extra) : ResourceStrings.getBlankValue()), task);
                task.start();

            } catch (Exception e) {
                e.printStackTrace();

                // Any exception while creating or starting the task goes through the normal
                // failure path, including retries.
                onDownloadFailed(file, intent, e, track, type, startId, sourceType);
            }

        }
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification whenever the service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Result code 8377 goes to the receiver only when pause reports that it actually paused the
     * task; the map entry is removed either way, and the stop check below runs even when no entry
     * matched.
     */
    private void cancelDownload(final String videoId, final int id, int type, final ResultReceiver receiver, final int startId) {
        if (downloads != null && !downloads.isEmpty()) {

            // Same key rule as in DownloadTask: video id plus the video suffix for type 1.
            BaseDownloadTask task = downloads.get(videoId + (type == 1 ? ResourceStrings.getDecodedString(this, R.string.video_string_extra) : ResourceStrings.getBlankValue()));
            if (task != null) {

                if (task.pause()) {

                    if (receiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(ResourceStrings.getDecodedString(ServiceDownloadCustom.this, R.string.id_string_name), id);
                        bundle.putInt(ResourceStrings.getDecodedString(this, R.string.intent_extra_download_type), type);
                        receiver.send(8377, bundle);
                    }

                }

                downloads.remove(videoId + (type == 1 ? ResourceStrings.getDecodedString(this, R.string.video_string_extra) : ResourceStrings.getBlankValue()));

            }
        }

        // Once no download remains, the notification posted by startForeground is removed and the
        // service stops, unless a later start request has come in since startId.
        if (downloads == null || downloads.isEmpty()) {

            stopForeground(true);
            stopSelf(startId);

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null track makes this return at once without cancelDownload, so the map entry and the
     * service stay as they are.
     */
    private void onDownloadFailed(final File file, final Intent intent, final Throwable error, final Song track, final int type, final int startId, int sourceType) {

        if (track == null) {
            return;
        }

        // Incremented before the retry decision, so the first failure gives a count of 1.
        track.retryCount++;

        // The partial file is deleted before any retry, so a restart can reuse the same file name.
        deleteFile(file);

        // Only this library exception type, or no output file (no download directory), counts as
        // no space. It blocks retries and selects the no-space message.
        boolean isNoSpace = file == null || error != null && error instanceof com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;

        // An interrupted transfer counts as a cancellation: status 2, result code 8377,
        // notification removed, no retry.
        if (error != null && error instanceof InterruptedIOException) {

            if (type == 0) {
                track.audioStatus = 2;
            } else {
                track.videoStatus = 2;
            }

            ResultReceiver receiver = null;

            // Here a receiver is read only when the extra exists, and the empty bundle carries no
            // id or type.
            if (intent.hasExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_receiver))) {
                receiver = intent.getParcelableExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_receiver));
                receiver.send(8377, new Bundle());

            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(track.id + (type == 0 ? 0 : 1000));
            }

            cancelDownload(track.videoId, track.id, type, receiver, startId);

        } else {

            // Status 7 marks a final failure; status 2 is used for both retries and interruptions.
            int failedStatus = 7;

            // The receiver may be null when the extra is missing; each send below checks it.
            ResultReceiver receiver = intent.getParcelableExtra(ResourceStrings.getDecodedString(this, R.string.intent_extra_receiver));
            Bundle bundle = new Bundle();
            bundle.putInt(ResourceStrings.getDecodedString(this, R.string.id_string_name), track.id);
            bundle.putInt(ResourceStrings.getDecodedString(this, R.string.intent_extra_download_type), type);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilderC = new NotificationCompat.Builder(this,
                    ResourceStrings.getDecodedString(this, R.string.notification_channel_download));
            mBuilderC.setGroup(ResourceStrings.getDecodedString(this, R.string.service_group_dl_string));

            // Retry by restarting the service unless offline, out of retries or out of space
            if (isNetworkAvailable() && !(track.retryCount >= maxRetries || isNoSpace)) {

                try {
                    if (type == 0) {
                        track.audioStatus = 2;
                    } else {
                        track.videoStatus = 2;
                    }

                    if (receiver != null) {
                        // Result code 8322 tells the receiver a retry is underway.
                        receiver.send(8322, bundle);
                    }

                    PendingIntent retryIntent = PendingIntent.getService(this, 0, new Intent(), 0);
                    mBuilderC.setContentTitle(track.title).setContentText(ResourceStrings.getDecodedString(this, R.string.string_resource_041)).setContentIntent(retryIntent).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done);
                    mBuilderC.setOngoing(false);
                    if (notificationManager != null) {
                        notificationManager.notify(track.id + (type == 0 ? 0 : 1000), mBuilderC.build());
                    }
                    // Re-sends the original intent, so onStartCommand runs again with a new
                    // startId and builds a fresh output file.
                    ContextCompat.startForegroundService(this, intent);

                } catch (Exception me) {
                    me.printStackTrace();
                }

            } else {
                // Resets the count so a later start with this same Song object counts retries from
                // zero.
                track.retryCount = 0;
                if (type == 0) {
                    track.audioStatus = failedStatus;
                } else {
                    track.videoStatus = failedStatus;
                }
                // The receiver learns whether the final failure was a no-space case, together with
                // the track and engine, under result code 8333.
                bundle.putBoolean(ResourceStrings.getDecodedString(this, R.string.nospace_string), isNoSpace);

                bundle.putSerializable("track", track);
                bundle.putInt(ResourceStrings.getDecodedString(this, R.string.intent_extra_engine_id), sourceType);

                if (receiver != null) {
                    receiver.send(8333, bundle);
                }

                mBuilderC.setContentTitle(track.title).setContentText(ResourceStrings.getDecodedString(this, isNoSpace ? R.string.string_resource_039 : R.string.string_resource_065)).setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done);
                mBuilderC.setOngoing(false);
                // Tapping the notification re-sends the original intent to the service; request
                // code track.id keeps different tracks apart, and FLAG_UPDATE_CURRENT lets a later
                // failure of the same id replace the stored extras.
                mBuilderC.setContentIntent(PendingIntent.getService(this, track.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                mBuilderC.setAutoCancel(true);

                if (notificationManager != null) {
                    notificationManager.notify(track.id + (type == 0 ? 0 : 1000), mBuilderC.build());
                }

                // Final failures remove the map entry and may stop the service.
                cancelDownload(track.videoId, track.id, type, receiver, startId);

            }

        }

    }

    /**
     * Accepts null; the result of delete is ignored.
     */
    private void deleteFile(File file){
        if(file != null && file.exists()){
            file.delete();
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if(connectivityManager != null){
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Audio from engines 3 and 10 gets the m4a extension, other audio the mp3 one, and any
     * non-zero type the avi one; returns null when there is no download directory.
     */
    public File buildOutputFile(Song track, int type, int sourceType) {
        String ext = ResourceStrings.getBlankValue();
        if (type == 0) {
            if (sourceType == 3 || sourceType == 10) {
                ext = ResourceStrings.getDecodedString(this, R.string.m4a_extension_string);
            } else  {
                ext = ResourceStrings.getDecodedString(this, R.string.mp3_extension_string);
            }
        } else {
            ext = ResourceStrings.getDecodedString(this, R.string.avi_extension_string);
        }
        File basefile = MainActivity.getDownloadDirectory(this);
        if (basefile != null) {
            String rootdir = basefile.getAbsolutePath();
            // Characters such as |, ?, *, <, >, :, quotes, brackets and slashes in the title are
            // replaced with alt_tire_string so the title works as a file name.
            String filename = (track.title + ext).replaceAll("[|\\?*<\":>+\\[\\]/'\\\\]", ResourceStrings.getDecodedString(this, R.string.alt_tire_string));
            File output = new File(rootdir + ResourceStrings.getDecodedString(this, R.string.slash_string) + filename);
            // Creates the download directory if needed before the existence checks below.
            output.getParentFile().mkdirs();

            // Append a counter to the name until it no longer collides with an existing file
            int counter = 0;
            while (output.exists()) {
                counter++;
                // Each collision drops the last four characters of the name, then appends
                // parantez_ac, the counter, mp3_filename_part_string and the extension; a
                // 12-character name keeps its first 8, and the counter goes up until no file with
                // that name exists.
                output = new File(rootdir + ResourceStrings.getDecodedString(this, R.string.slash_string) + filename.substring(0, filename.length() - 4) + ResourceStrings.getDecodedString(this, R.string.parantez_ac) + counter + ResourceStrings.getDecodedString(this, R.string.mp3_filename_part_string) + ext);
            }
            return output;
        } else return null;
    }

    /**
     * Does nothing below API 26; otherwise it registers a channel that uses the id as its name and
     * description, with sound, lights and vibration off.
     */
    public static void createNotificationChannel(Context context, String channelId, int importance) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, channelId, importance);
            mChannel.setDescription(channelId);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            NotificationManager mNotificationManager =
                    context.getSystemService(NotificationManager.class);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

        }

    }

}
