/** Stand-in for ExoPlayer 2.9's PlayerNotificationManager (not served), written from the app's callers. */
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;

import java.util.List;
import java.util.Map;

/**
 * Posts the player's notification (adapter texts, artwork, custom actions) while the player is not
 * idle, cancels it when idle or detached, and hands the custom actions' broadcasts to the receiver.
 */
public class PlayerNotificationManager {

    public interface MediaDescriptionAdapter {
        String getCurrentContentTitle(Player player);

        String getCurrentContentText(Player player);

        /** large icon; a later one comes through callback */
        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);

        PendingIntent createCurrentContentIntent(Player player);

        default String getCurrentSubText(Player player) {
            return null;
        }
    }

    public interface CustomActionReceiver {
        /** creates the actions by name */
        Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId);

        /** the names to show now */
        List<String> getCustomActions(Player player);

        void onCustomAction(Player player, String action, Intent intent);
    }

    public interface NotificationListener {
        /** posted */
        void onNotificationStarted(int notificationId, Notification notification);

        void onNotificationCancelled(int notificationId);
    }

    public final class BitmapCallback {
        /** Posts the notification again with this large icon. */
        public void onBitmap(final Bitmap bitmap) {
            handler.post(() -> {
                // In this stub, a bitmap from any BitmapCallback reposts the notification while it
                // is shown. ExoPlayer instead drops a bitmap whose callback belongs to an older
                // notification update.
                if (bitmap != null && player != null && shown) {
                    post(bitmap);
                }
            });
        }
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter adapter;
    private final CustomActionReceiver receiver;
    private final Map<String, NotificationCompat.Action> actions;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only playback-state changes and position discontinuities repost the notification here;
     * ExoPlayer's manager also updates on timeline, repeat-mode and shuffle-mode changes.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            PlayerNotificationManager.this.invalidate();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            PlayerNotificationManager.this.invalidate();
        }
    };
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player != null) {
                receiver.onCustomAction(player, intent.getAction(), intent);
            }
        }
    };
    private Player player;
    private NotificationListener listener;
    private MediaSessionCompat.Token token;
    private int smallIcon = android.R.drawable.ic_media_play;
    private boolean ongoing = true;
    private boolean shown;

    public PlayerNotificationManager(Context context, String channelId, int notificationId,
                                     MediaDescriptionAdapter adapter, CustomActionReceiver receiver) {
        this.context = context;
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.adapter = adapter;
        this.receiver = receiver;
        this.actions = receiver.createCustomActions(context, notificationId);
    }

    /** setPlayer; null cancels the notification */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
            this.player = null;
            cancel();
            context.unregisterReceiver(actionReceiver);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            IntentFilter filter = new IntentFilter();
            for (String action : actions.keySet()) {
                filter.addAction(action);
            }
            context.registerReceiver(actionReceiver, filter);
            invalidate();
        }
    }

    public void invalidate() {
        if (player != null && player.getPlaybackState() == Player.STATE_IDLE) {
            cancel();
        } else if (player != null) {
            post(null);
        }
    }

    public void setNotificationListener(NotificationListener listener) {
        this.listener = listener;
    }

    /** setOngoing (while playing) */
    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    /** setFastForwardIncrementMs: no seek actions here */
    public void setFastForwardIncrementMs(long ms) {
    }

    /** setRewindIncrementMs: no seek actions here */
    public void setRewindIncrementMs(long ms) {
    }

    /** setStopAction: no stop action here */
    public void setStopAction(String action) {
    }

    public void setSmallIcon(int resId) {
        smallIcon = resId;
    }

    public void setMediaSessionToken(MediaSessionCompat.Token token) {
        this.token = token;
    }

    private void post(Bitmap largeIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(adapter.getCurrentContentTitle(player))
                .setContentText(adapter.getCurrentContentText(player))
                .setSubText(adapter.getCurrentSubText(player))
                .setContentIntent(adapter.createCurrentContentIntent(player))
                .setLargeIcon(largeIcon != null ? largeIcon : adapter.getCurrentLargeIcon(player, new BitmapCallback()))
                .setOngoing(ongoing && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (token != null) {
            builder.setStyle(new MediaStyle().setMediaSession(token));
        }
        // Only custom actions are added here. ExoPlayer's manager also adds previous, rewind,
        // play/pause, fast-forward and next, plus stop when setStopAction names one. This stub
        // ignores setStopAction and both seek increments.
        for (String action : receiver.getCustomActions(player)) {
            if (actions.containsKey(action)) {
                builder.addAction(actions.get(action));
            }
        }
        Notification notification = builder.build();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        shown = true;
        if (listener != null) {
            listener.onNotificationStarted(notificationId, notification);
        }
    }

    private void cancel() {
        if (shown) {
            shown = false;
            NotificationManagerCompat.from(context).cancel(notificationId);
            if (listener != null) {
                listener.onNotificationCancelled(notificationId);
            }
        }
    }
}
