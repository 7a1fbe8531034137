/** Stand-in for ExoPlayer 2.9's Timeline (not served), written from the app's callers. */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
