/** Stand-in for ExoPlayer 2.9's TransferListener (not served), written from the app's callers (no callbacks used). */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
