package com.gartefen.Watts;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, on a worker thread. The
 * track's file is added to the MediaStore as that kind of sound, copied into the type's public
 * folder on external storage, and made the default of its type. RINGTONE_SET is broadcast
 * when that is done, ERROR when it could not be done.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.gartefen.Watts.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.gartefen.Watts.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.gartefen.Watts.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "com.gartefen.Watts.SetRingtoneService.RINGTONE_SET";
        try {
            // The MediaStore makes the file, named as the track's file, in the type's public
            // folder on external storage; the track is then copied into it.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            boolean notification = type == RingtoneManager.TYPE_NOTIFICATION;
            boolean alarm = type == RingtoneManager.TYPE_ALARM;
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, notification ? Environment.DIRECTORY_NOTIFICATIONS
                    : alarm ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            values.put(notification ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : alarm ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Not added to the MediaStore: " + item.url);
            }
            copy(open(item, folder), getContentResolver().openOutputStream(uri));
            // Throws SecurityException without the permission to write system settings.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = "com.gartefen.Watts.SetRingtoneService.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Opens the track's file: an asset from the playlist folder, or a remote file from the
     * download cache when it is there, otherwise from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        File cached = new File(new AudioCacheMap().createFilePath(item.url));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
