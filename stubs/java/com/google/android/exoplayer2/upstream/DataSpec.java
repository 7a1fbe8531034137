/** Stand-in for ExoPlayer 2.9's DataSpec (not served), written from the app's callers. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
