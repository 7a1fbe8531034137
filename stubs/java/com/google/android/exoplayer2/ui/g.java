/** Stand-in for ExoPlayer 2.9's MediaDescriptionAdapter default methods (class ui.g, not served), written from the app's callers. */
package com.google.android.exoplayer2.ui;

import com.google.android.exoplayer2.Player;

public final class g {

    /** getCurrentSubText: none. */
    public static String a(PlayerNotificationManager.MediaDescriptionAdapter adapter, Player player) {
        return null;
    }
}
