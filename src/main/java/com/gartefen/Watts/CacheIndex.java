package com.gartefen.Watts;

/**
 * An index of cached audio, keyed by the URI of each item.
 */
public interface CacheIndex {

    /**
     * Told about every status change in the index.
     */
    interface CacheListener {
        void onStatusChanged(String $from_uri, CacheItem.CacheState $status);
    }

    CacheItem getItem(String $from_uri);

    /** Path of the folder that holds the cached files. */
    String getCacheFolder();

    void setListener(CacheIndex.CacheListener $listener);

    /** Stores the playback position in milliseconds. */
    void setProgress(String $from_uri, int $progress);

    /** Stores the playback position together with the new status. */
    void setItemStatusAt(String $from_uri, int $progress, CacheItem.CacheState $status);

    void setItemStatus(String $from_uri, CacheItem.CacheState $status);

    void setItemPath(String $from_uri, String $to_path);

    void setItemDownloaded(String $from_uri, boolean $downloaded);

    boolean hasItem(String $from_uri);

    /** True when the index marks the item downloaded, whether or not its file still exists. */
    boolean isCached(String $from_uri);

    /** The playback position in milliseconds, or -1 when unknown. */
    int getProgress(String $from_uri);

    /** The item's status, or NONE when the index has no entry for it. */
    CacheItem.CacheState getItemStatus(String $from_uri);

    String getFilePath(String $from_uri);

    String getDisplayName(String $from_uri);

    /** A path under the cache folder for the item's file. */
    String createFilePath(String $from_uri);
}
