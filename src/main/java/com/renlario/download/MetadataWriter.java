package com.renlario.download;

import android.content.Context;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;

import java.io.File;

/**
 * Writes title, album, artist and cover into an audio file with jaudiotagger, which picks the
 * tag format from the file's extension (MP4 atoms for .m4a, ID3 for .mp3).
 */
public class MetadataWriter {

    public MetadataWriter(Context context) {
    }

    /**
     * An empty artworkBytes writes no cover. A non-empty extra is written as the comment.
     */
    public void writeMetadata(String path, String title, String album, String artist, byte[] artworkBytes, String extra) throws Exception {
        AudioFile audioFile = AudioFileIO.read(new File(path));
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.ARTIST, artist);
        if (extra != null && !extra.isEmpty()) {
            tag.setField(FieldKey.COMMENT, extra);
        }
        if (artworkBytes != null && artworkBytes.length > 0) {
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(artworkBytes);
            artwork.setMimeType("image/png");
            artwork.setPictureType(PictureTypes.DEFAULT_ID);
            tag.deleteArtworkField();
            tag.setField(artwork);
        }
        audioFile.commit();
    }
}
