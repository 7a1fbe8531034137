/** Stand-in for ExoPlayer 2.9's ExoPlaybackException (not served), written from the app's callers. */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
