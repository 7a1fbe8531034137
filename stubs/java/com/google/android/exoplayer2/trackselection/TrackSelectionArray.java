/** Stand-in for ExoPlayer 2.9's TrackSelectionArray (not served), written from the app's callers. */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
