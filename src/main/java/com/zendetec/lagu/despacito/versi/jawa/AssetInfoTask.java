/*
 * Reads the title, artist, album and year tags of an asset's byte range into a TrackInfo, which
 * lookup hands back to its TrackInfoTask base.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's artist, album and year tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected LookupResult lookup(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes inside the packaged file the descriptor
            // points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            TrackInfo info = new TrackInfo();
            info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            info.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            info.songTitle = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            return info;
        } finally {
            // Runs on failure too, so the retriever and the descriptor are released even when
            // setDataSource throws.
            retriever.release();
            descriptor.close();
        }
    }

    private static String text(String value) {
        // Missing tags come back null; storing "" spares readers a null check.
        return value != null ? value : "";
    }
}
