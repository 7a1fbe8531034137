/*
 * A PlayerNotificationManager that adds no behaviour: each constructor argument goes unchanged to
 * the superclass.
 */
package com.renlario.download;

import android.content.Context;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

/**
 * The playback notification of ServicePlayNew.
 */
public class NotificationManager extends PlayerNotificationManager {

    /**
     * Shares its simple name with android.app.NotificationManager, so a file importing that class
     * must name this one in full.
     */
    public NotificationManager(Context context, String channelId, int notificationId,
                               MediaDescriptionAdapter mediaDescriptionAdapter,
                               CustomActionReceiver customActionReceiver) {
        super(context, channelId, notificationId, mediaDescriptionAdapter, customActionReceiver);
    }
}
