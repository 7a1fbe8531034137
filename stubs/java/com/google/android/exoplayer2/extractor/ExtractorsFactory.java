/** Stand-in for ExoPlayer 2.9's ExtractorsFactory (not served), written from the app's callers. */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
