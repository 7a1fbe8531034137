/** Stand-in for ExoPlayer 2.9's SimpleExoPlayer (not served), written from the app's callers: it renders nothing. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * "Playing" a window opens its ExtractorMediaSource and reads from it on a background thread:
 * success -> READY, failure -> onPlayerError then IDLE. Listeners are called on the main thread.
 * State changes are reported once the calls in hand are done (prepare, seek and play in a row give
 * one report); an event raised inside a callback reaches the listeners after the current one has
 * reached them all, so every listener sees an error before the re-prepare it causes.
 */
public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Consumer<EventListener>> events = new ArrayDeque<>();
    private boolean dispatching;
    private MediaSource source;
    private int state = STATE_IDLE;
    private int reportedState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean reportedPlayWhenReady;
    private int window;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffle;
    private float volume = 1f;
    private int loadId;
    private boolean loadPosted;
    private boolean reportPosted;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getCurrentWindowIndex() {
        return window;
    }

    /** setVolume: kept for getVolume; nothing is rendered. */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** getVolume */
    public float getVolume() {
        return volume;
    }

    /** prepare(mediaSource): starts at window 0. */
    public void prepare(MediaSource mediaSource) {
        source = mediaSource;
        window = 0;
        load();
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        if (playWhenReady && source != null && (state == STATE_IDLE || state == STATE_ENDED)) {
            load();
        } else if (changed) {
            // As ExoPlayer does, a play-when-ready change reaches the listeners before this returns.
            reportedPlayWhenReady = playWhenReady;
            final int current = reportedState = state;
            dispatch(l -> l.onPlayerStateChanged(playWhenReady, current));
        }
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0 || (windowCount() > 0 && windowIndex >= windowCount())) {
            throw new IllegalStateException("Illegal seek to window " + windowIndex);
        }
        window = windowIndex;
        if (source != null && state != STATE_IDLE) {
            load();
        }
        dispatch(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
    }

    /**
     * hasNext, chosen so that ServicePlayNew's error handler works: true when a window follows the
     * current one in the source, ignoring the repeat mode. After the failing window is removed the
     * same index then holds the next track; for the last window it is false and the handler
     * restarts at 0 instead of seeking past the end.
     */
    @Override
    public boolean hasNext() {
        return window + 1 < windowCount();
    }

    @Override
    public void stop() {
        stop(false);
    }

    @Override
    public void stop(boolean reset) {
        loadId++;
        state = STATE_IDLE;
        if (reset) {
            source = null;
            window = 0;
        }
        report();
    }

    public void release() {
        loadId++;
        listeners.clear();
        source = null;
        state = STATE_IDLE;
    }

    @Override
    public void setShuffleModeEnabled(final boolean shuffleModeEnabled) {
        if (shuffle != shuffleModeEnabled) {
            shuffle = shuffleModeEnabled;
            dispatch(l -> l.onShuffleModeEnabledChanged(shuffleModeEnabled));
        }
    }

    @Override
    public void setRepeatMode(final int repeatMode) {
        if (this.repeatMode != repeatMode) {
            this.repeatMode = repeatMode;
            dispatch(l -> l.onRepeatModeChanged(repeatMode));
        }
    }

    @Override
    public int getNextWindowIndex() {
        int count = windowCount();
        return window + 1 < count ? window + 1 : repeatMode != REPEAT_MODE_OFF && count > 0 ? 0 : -1;
    }

    @Override
    public int getPreviousWindowIndex() {
        int count = windowCount();
        return window > 0 ? window - 1 : repeatMode != REPEAT_MODE_OFF && count > 0 ? count - 1 : -1;
    }

    private int windowCount() {
        return source == null ? 0 : source instanceof ConcatenatingMediaSource ? ((ConcatenatingMediaSource) source).getSize() : 1;
    }

    /** Goes to BUFFERING and opens the current window once the calls in hand are done. */
    private void load() {
        loadId++;
        state = STATE_BUFFERING;
        report();
        if (!loadPosted) {
            loadPosted = true;
            handler.post(() -> {
                loadPosted = false;
                open();
            });
        }
    }

    private void open() {
        if (state != STATE_BUFFERING || source == null) {
            return;
        }
        if (window >= windowCount()) {
            state = STATE_ENDED;
            report();
            return;
        }
        final int id = loadId;
        final MediaSource current = source instanceof ConcatenatingMediaSource ? ((ConcatenatingMediaSource) source).get(window) : source;
        new Thread(() -> {
            Exception error = null;
            try {
                ((ExtractorMediaSource) current).load();
            } catch (Exception e) {
                error = e;
            }
            final Exception result = error;
            handler.post(() -> opened(id, result));
        }).start();
    }

    private void opened(int id, Exception error) {
        if (id != loadId) {
            return;
        }
        if (error == null) {
            state = STATE_READY;
        } else {
            state = STATE_IDLE;
            final ExoPlaybackException exception = new ExoPlaybackException(error);
            dispatch(l -> l.onPlayerError(exception));
        }
        report();
    }

    private void report() {
        if (!reportPosted) {
            reportPosted = true;
            handler.post(() -> {
                reportPosted = false;
                if (state != reportedState || playWhenReady != reportedPlayWhenReady) {
                    final boolean playing = reportedPlayWhenReady = playWhenReady;
                    final int current = reportedState = state;
                    dispatch(l -> l.onPlayerStateChanged(playing, current));
                }
            });
        }
    }

    private void dispatch(Consumer<EventListener> event) {
        events.add(event);
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            while (!events.isEmpty()) {
                Consumer<EventListener> next = events.poll();
                for (EventListener listener : listeners) {
                    next.accept(listener);
                }
            }
        } finally {
            events.clear();
            dispatching = false;
        }
    }
}
