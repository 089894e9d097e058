package com.gartefen.Watts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE parcel to the file FILENAME in the app's files folder on its worker
 * thread, then broadcasts SAVED, or ERROR when the write fails, with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent $intent) {
        final String filename = $intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
        final AudioCacheMap map = $intent.getParcelableExtra("com.gartefen.Watts.extra.AUDIO_CACHE");
        String action = "com.gartefen.Watts.AudioCacheSaver.broadcast.SAVED";
        try {
            final ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                // The lock keeps the index's setters out while it is written.
                synchronized (map) {
                    out.writeObject(map.items);
                }
            } finally {
                out.close();
            }
        } catch (final IOException e) {
            action = "com.gartefen.Watts.AudioCacheSaver.broadcast.ERROR";
        }
        final Intent i = new Intent(action);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.gartefen.Watts.extra.FILENAME", filename);
        sendBroadcast(i);
    }
}
