/** Stand-in for ExoPlayer 2.9's MediaSessionConnector (not served), written from the app's callers. */
package com.google.android.exoplayer2.ext.mediasession;

import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * Routes the session's transport controls to the preparer and the player, and publishes the
 * player's state to the session (active queue item id = current window index).
 */
public final class MediaSessionConnector {

    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
            | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    public interface PlaybackPreparer {
        long getSupportedPrepareActions();

        void onPrepareFromMediaId(String mediaId, Bundle extras);

        void onPrepareFromSearch(String query, Bundle extras);

        void onPrepareFromUri(Uri uri, Bundle extras);

        void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);

        String[] getCommands();

        void onPrepare();
    }

    public interface CustomActionProvider {
    }

    private final MediaSessionCompat mediaSession;
    private Player player;
    private PlaybackPreparer playbackPreparer;
    /** The window of the last state or position event; an error is reported for it. */
    private int window;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * This stub ignores customActionProviders; the real connector turns them into custom session
     * actions.
     */
    public void setPlayer(final Player player, final PlaybackPreparer playbackPreparer, CustomActionProvider... customActionProviders) {
        this.player = player;
        this.playbackPreparer = playbackPreparer;
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                publish(null);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                publish(null);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                publish(error);
            }
        });
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                playbackPreparer.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                playbackPreparer.onPrepareFromSearch(query, extras);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onPlay() {
                player.setPlayWhenReady(true);
            }

            @Override
            public void onPause() {
                player.setPlayWhenReady(false);
            }

            @Override
            public void onStop() {
                player.stop();
            }

            // Skips here seek the player straight to its next or previous window, whereas the real
            // connector hands skips to a QueueNavigator and does not support them without one.
            @Override
            public void onSkipToNext() {
                skipTo(player.getNextWindowIndex());
            }

            @Override
            public void onSkipToPrevious() {
                skipTo(player.getPreviousWindowIndex());
            }

            @Override
            public void onSetShuffleMode(int shuffleMode) {
                player.setShuffleModeEnabled(shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE);
            }

            @Override
            public void onSetRepeatMode(int repeatMode) {
                // NONE, ONE and ALL have the player's values; GROUP counts as ALL.
                player.setRepeatMode(Math.min(repeatMode, Player.REPEAT_MODE_ALL));
            }
        });
        publish(null);
    }

    private void skipTo(int windowIndex) {
        if (windowIndex >= 0) {
            player.seekTo(windowIndex, 0L);
        }
    }

    /** STATE_ERROR with the message for an error, else the player's state. */
    private void publish(ExoPlaybackException error) {
        if (error == null) {
            window = player.getCurrentWindowIndex();
        }
        int state = error != null ? PlaybackStateCompat.STATE_ERROR
                : player.getPlaybackState() == Player.STATE_BUFFERING ? PlaybackStateCompat.STATE_BUFFERING
                : player.getPlaybackState() == Player.STATE_READY
                ? (player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED)
                : PlaybackStateCompat.STATE_STOPPED;
        // The position is always 0 and the speed is 1 only while playing, whereas the real
        // connector publishes the player's current position and playback speed; the active queue
        // item id is the window index here instead of coming from a QueueNavigator.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(ACTIONS | playbackPreparer.getSupportedPrepareActions())
                .setActiveQueueItemId(window)
                .setState(state, 0L, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f);
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, String.valueOf(error.getMessage()));
        }
        mediaSession.setPlaybackState(builder.build());
    }
}
