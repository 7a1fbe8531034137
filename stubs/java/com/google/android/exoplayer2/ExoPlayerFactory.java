/** Stand-in for ExoPlayer 2.9's ExoPlayerFactory (not served), written from the app's callers. */
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
