package com.gartefen.Watts;

import android.os.Environment;

/**
 * The state of the external storage that holds the cache folder.
 */
public final class ExternalStorageChecker {

    /**
     * True when storage is mounted for writing, as downloads and deletes need.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when storage is mounted, read-only included, so cached files can be read.
     */
    public static boolean isMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when the Wi-Fi-only rule for queued downloads is met: they resume in the background
     * only over Wi-Fi.
     */
    public static boolean isWifiOnly() {
        return NetworkUtils.isWifi();
    }
}
