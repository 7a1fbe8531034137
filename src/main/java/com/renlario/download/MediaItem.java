/*
 * Serializable record of a media title, a file path and a source URL, with a check for whether the
 * file exists on disk.
 */
package com.renlario.download;

import java.io.File;
import java.io.Serializable;

public class MediaItem implements Serializable {
    public String title;
    public String path;
    public String url;
    public int urlHash;
    public boolean flagged;
    public boolean downloaded;

    public MediaItem(String title, String path, String url) {
        // url must be non-null. urlHash is fixed here and does not follow later changes to url.
        this.urlHash = url.hashCode();
        this.title = title;
        this.path = path;
        this.url = url;
    }

    public boolean isFileAvailable() {
        File fileContent = new File(path);
        return fileContent.exists();
    }

    @Override
    public String toString()
    {
        // Returns an empty string instead of null when there is no title.
        return title == null ? "" : title;
    }
}
