package com.gartefen.Watts;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;

/**
 * The in-memory cache index. It travels to AudioCacheSaver and back from AudioCacheLoader as a
 * parcel; the parcel and the saved file both hold the entries by Java serialization. The listener
 * is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheIndex, Parcelable {

    /**
     * Shared empty sentinel, compared by reference.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The entries by URI. Read or written under this object's lock. */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheIndex.CacheListener listener;

    /**
     * Returns the entry of the URI, adding a new one when there is none, so that a URI first
     * seen by a setter gets an entry.
     */
    private CacheItem entry(final String $from_uri) {
        CacheItem item = this.items.get($from_uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put($from_uri, item);
        }
        return item;
    }

    private void statusChanged(final String $from_uri, final CacheItem.CacheState $status) {
        if (this.listener != null) {
            this.listener.onStatusChanged($from_uri, $status);
        }
    }

    @Override
    public synchronized CacheItem getItem(final String $from_uri) {
        final CacheItem item = this.items.get($from_uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The cache folder is the app's folder on external storage, which is why downloads and
     * deletes check ExternalStorageChecker first.
     */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.gartefen.Watts/cache").getPath();
    }

    @Override
    public synchronized void setListener(final CacheIndex.CacheListener $listener) {
        this.listener = $listener;
    }

    @Override
    public synchronized void setProgress(final String $from_uri, final int $progress) {
        entry($from_uri).progress = $progress;
    }

    @Override
    public synchronized void setItemStatusAt(final String $from_uri, final int $progress, final CacheItem.CacheState $status) {
        final CacheItem item = entry($from_uri);
        item.progress = $progress;
        item.state = $status;
        statusChanged($from_uri, $status);
    }

    @Override
    public synchronized void setItemStatus(final String $from_uri, final CacheItem.CacheState $status) {
        entry($from_uri).state = $status;
        statusChanged($from_uri, $status);
    }

    @Override
    public synchronized void setItemPath(final String $from_uri, final String $to_path) {
        entry($from_uri).path = $to_path;
    }

    @Override
    public synchronized void setItemDownloaded(final String $from_uri, final boolean $downloaded) {
        entry($from_uri).downloaded = $downloaded;
    }

    @Override
    public synchronized boolean hasItem(final String $from_uri) {
        return this.items.containsKey($from_uri);
    }

    @Override
    public synchronized boolean isCached(final String $from_uri) {
        final CacheItem item = this.items.get($from_uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized int getProgress(final String $from_uri) {
        final CacheItem item = this.items.get($from_uri);
        return (item != null) ? item.progress : -1;
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(final String $from_uri) {
        final CacheItem item = this.items.get($from_uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(final String $from_uri) {
        final CacheItem item = this.items.get($from_uri);
        return (item != null) ? item.path : "";
    }

    /**
     * The last segment of the URI's path, or the whole URI when it has none.
     */
    @Override
    public String getDisplayName(final String $from_uri) {
        final String name = Uri.parse($from_uri).getLastPathSegment();
        return (name != null) ? name : $from_uri;
    }

    /**
     * The file is named after the URI's hash, with the URI's extension kept so the file type
     * stays recognisable.
     */
    @Override
    public String createFilePath(final String $from_uri) {
        String name = Integer.toHexString($from_uri.hashCode());
        final String ext = MimeTypeMap.getFileExtensionFromUrl($from_uri);
        if (ext != null && ext.length() > 0) {
            name = name + "." + ext;
        }
        return new File(getCacheFolder(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel $dest, final int $flags) {
        $dest.writeSerializable(this.items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(final Parcel $source) {
            final AudioCacheMap map = new AudioCacheMap();
            map.items.putAll((HashMap<String, CacheItem>) $source.readSerializable());
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int $size) {
            return new AudioCacheMap[$size];
        }
    };
}
