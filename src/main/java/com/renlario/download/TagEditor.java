package com.renlario.download;

import android.content.Context;
import android.graphics.Bitmap;

import com.renlario.mzy.R;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Tags a downloaded mp3: title and artist from the song title split on the dash, the fixed album,
 * and the thumbnail as cover when withThumb. Nothing is written unless withTags.
 */
public class TagEditor {

    private final Song song;
    private final File file;
    private final Context context;
    private final boolean withThumb;
    private final boolean withTags;

    public TagEditor(Song song, File file, Context context, boolean withThumb, boolean withTags) {
        this.song = song;
        this.file = file;
        this.context = context;
        this.withThumb = withThumb;
        this.withTags = withTags;
    }

    /**
     * Loads the thumbnail through Picasso, so it must not run on the main thread.
     */
    public void writeTags() throws Exception {
        if (!withTags) {
            return;
        }
        String dash = ResourceStrings.getDecodedString(context, R.string.dash_string);
        String album = ResourceStrings.getDecodedString(context, R.string.string_myt_only);
        String title;
        String artist;
        if (StringUtils.countMatches(song.title, dash) == 1) {
            String[] parts = song.title.split(dash);
            artist = sanitize(parts[0]);
            title = sanitize(parts[1]);
        } else {
            title = sanitize(song.title);
            artist = album;
        }
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        if (withThumb && song.thumbnailUrl != null && !song.thumbnailUrl.isEmpty()) {
            try {
                Bitmap b = PicassoHolder.getInstance(context).load(song.thumbnailUrl).get();
                if (b != null) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, cover);
                }
            } catch (Exception e) {
                // No cover; the text tags are still written.
                e.printStackTrace();
            }
        }
        new MetadataWriter(context).writeMetadata(file.getAbsolutePath(), title, album, artist, cover.toByteArray(), ResourceStrings.getBlankValue());
    }

    /**
     * Trims the text and removes control characters and the characters file systems reject
     * in names (\ / : * ? " < > |). Null stays null.
     */
    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "").trim();
    }
}
