package com.renlario.download;

import android.content.Context;

import com.renlario.mzy.R;

import java.io.File;
import java.io.Serializable;

/**
 * One search result, passed between the screen and the services as a Serializable extra. The
 * Context given to the constructor is not kept.
 */
public class Song implements Serializable {

    /** Starts above the fixed notification ids (1 and 3) the services use. */
    private static int nextId = 10;

    /**
     * Unique per instance: cards, notifications (id, and id + 1000 for video) and receiver
     * bundles find the song by it.
     */
    public int id;
    public String title;
    public String subtitle;
    public String channel;
    public String thumbnailUrl;
    /** The link the song was found under (a watch URL, or the mock result's own URL). */
    public String link;
    /** What a download fetches; null until set. */
    public String url;
    public String streamUrl;
    public String videoId;
    public String text;
    public File file;
    public File altFile;
    public int audioState;
    public int videoState;
    public int audioProgress;
    public int videoProgress;
    public int playState;
    public boolean audioDownloaded;
    public boolean videoDownloaded;
    public boolean favorite;
    public boolean hasLocalFile;
    public int engineId;
    public int retryCount;
    public int audioStatus;
    public int videoStatus;
    private String duration;

    public Song(Context context, String title, String desc, String imgUrl, String url, String videoId, boolean downloaded, boolean favorite) {
        synchronized (Song.class) {
            this.id = nextId++;
        }
        this.title = title;
        this.subtitle = desc;
        this.channel = desc;
        this.thumbnailUrl = imgUrl;
        this.link = url;
        this.videoId = videoId;
        this.audioDownloaded = downloaded;
        this.hasLocalFile = downloaded;
        this.favorite = favorite;
    }

    /**
     * The duration text, or blank when none was set.
     */
    public String getDurationText(Context context) {
        return duration == null ? ResourceStrings.getBlankValue() : duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getWatchUrl(Context context) {
        return ResourceStrings.getDecodedString(context, R.string.yt_base_url) + videoId;
    }

    /**
     * Type 0 is the audio file, anything else the video file. Without one, the path DownloadStore
     * recorded for this videoId and type; null when there is none.
     */
    public File getLocalFile(Context context, int type) {
        File local = type == 0 ? file : altFile;
        if (local == null) {
            String path = DownloadStore.getInstance(context).getPath(videoId, type);
            if (path != null) {
                local = new File(path);
            }
        }
        return local;
    }

    public boolean isDownloaded() {
        return audioDownloaded;
    }
}
