/** Stand-in for ExoPlayer 2.9's Player.EventListener default methods (class aa, not served), written from the app's callers. */
package com.google.android.exoplayer2;

public final class aa {

    /** onTimelineChanged: nothing. */
    public static void a(Player.EventListener listener, Timeline timeline, Object manifest, int reason) {
    }

    /** onPlaybackParametersChanged: nothing. */
    public static void a(Player.EventListener listener, PlaybackParameters playbackParameters) {
    }

    /** onLoadingChanged: nothing. */
    public static void a(Player.EventListener listener, boolean isLoading) {
    }

    /** onSeekProcessed: nothing. */
    public static void a(Player.EventListener listener) {
    }
}
