package com.gartefen.Watts;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track file. A tag the file does not have is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Reads the tags of an asset file or, when afd is null, of a local path or remote URL.
     *
     * @return The tags, or null when the file cannot be read.
     */
    static TrackInfo read(AssetFileDescriptor afd, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (afd != null) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else if (URLUtil.isNetworkUrl(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a file it cannot open or parse.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
