/** Stand-in for ExoPlayer 2.9's ConcatenatingMediaSource (not served), written from the app's callers. */
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {

    private final List<MediaSource> sources = new ArrayList<>();

    public void addMediaSource(MediaSource mediaSource) {
        sources.add(mediaSource);
    }

    public void removeMediaSource(int index) {
        sources.remove(index);
    }

    public void clear() {
        sources.clear();
    }

    public int getSize() {
        return sources.size();
    }

    /** The source of window index, for the player. */
    public MediaSource get(int index) {
        return sources.get(index);
    }
}
