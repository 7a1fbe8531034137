/** Stand-in for ExoPlayer 2.9's ConcatenatingMediaSource (class f, not served), written from the app's callers. */
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

public final class f implements MediaSource {

    private final List<MediaSource> sources = new ArrayList<>();

    /** addMediaSource */
    public void a(MediaSource mediaSource) {
        sources.add(mediaSource);
    }

    /** removeMediaSource */
    public void a(int index) {
        sources.remove(index);
    }

    /** clear */
    public void d() {
        sources.clear();
    }

    /** getSize */
    public int e() {
        return sources.size();
    }

    /** The source of window index, for the player. */
    public MediaSource get(int index) {
        return sources.get(index);
    }
}
