/** Stand-in for ExoPlayer 2.9's TrackGroupArray (not served), written from the app's callers. */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
