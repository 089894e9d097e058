package com.gartefen.Watts;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the file FILENAME in the app's files folder on its worker thread and broadcasts LOADED
 * with the index as the AUDIO_CACHE parcel, or ERROR when the file cannot be read, with the same
 * FILENAME. A file that does not exist yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(final Intent $intent) {
        final String filename = $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
        final Intent i = new Intent();
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.gartefen.Watts.extra.FILENAME", filename);
        try {
            final AudioCacheMap map = new AudioCacheMap();
            try {
                final ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
                try {
                    map.items.putAll((HashMap<String, CacheItem>) in.readObject());
                } finally {
                    in.close();
                }
            } catch (final FileNotFoundException e) {
                // Nothing saved under this name yet: the map stays empty.
            }
            i.setAction("com.gartefen.Watts.AudioCacheLoader.broadcast.LOADED");
            i.putExtra("com.gartefen.Watts.extra.AUDIO_CACHE", map);
        } catch (final IOException | ClassNotFoundException e) {
            i.setAction("com.gartefen.Watts.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(i);
    }
}
