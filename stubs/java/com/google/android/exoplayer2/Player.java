/** Stand-in for ExoPlayer 2.9's Player (not served), written from the app's callers; obfuscated names as they call them. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;
    int DISCONTINUITY_REASON_SEEK = 1;

    /** Callbacks, called on the main thread. */
    interface EventListener {
        /** onTimelineChanged */
        default void a(Timeline timeline, Object manifest, int reason) {
        }

        /** onTracksChanged */
        default void a(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        /** onLoadingChanged */
        default void a(boolean isLoading) {
        }

        /** onPlayerStateChanged */
        default void a(boolean playWhenReady, int playbackState) {
        }

        /** onRepeatModeChanged */
        default void a_(int repeatMode) {
        }

        /** onShuffleModeEnabledChanged */
        default void b(boolean shuffleModeEnabled) {
        }

        /** onPlayerError */
        default void a(ExoPlaybackException error) {
        }

        /** onPositionDiscontinuity */
        default void b(int reason) {
        }

        /** onPlaybackParametersChanged */
        default void a(PlaybackParameters playbackParameters) {
        }

        /** onSeekProcessed */
        default void m() {
        }
    }

    /** addListener */
    void a(EventListener listener);

    void removeListener(EventListener listener);

    /** getPlaybackState */
    int l();

    /** setPlayWhenReady */
    void a(boolean playWhenReady);

    /** getPlayWhenReady */
    boolean n();

    /** setRepeatMode */
    void b(int repeatMode);

    /** setShuffleModeEnabled */
    void b(boolean shuffleModeEnabled);

    /** hasNext: whether a window follows the current one (see SimpleExoPlayer). */
    boolean c();

    /** seekTo(windowIndex, positionMs) */
    void a(int windowIndex, long positionMs);

    /** stop() */
    void d();

    /** stop(reset) */
    void c(boolean reset);

    /** getCurrentWindowIndex */
    int t();

    /** The window a skip to next goes to, or -1. */
    int getNextWindowIndex();

    /** The window a skip to previous goes to, or -1. */
    int getPreviousWindowIndex();
}
