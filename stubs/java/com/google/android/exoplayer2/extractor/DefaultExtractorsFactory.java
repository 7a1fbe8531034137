/** Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory (not served), written from the app's callers. */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
