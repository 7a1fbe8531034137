/** Stand-in for ExoPlayer 2.9's MediaSource (not served), written from the app's callers. */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
