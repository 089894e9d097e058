package com.gartefen.Watts;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of a cache index: the state of a URI's download and playback, the path of its
 * cached file and the saved playback position.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The state of an item. The label is what the episode screen shows in its status line.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(final int $labelId) {
            this.labelId = $labelId;
        }

        public String getLabel(final Context $context) {
            return $context.getString(this.labelId);
        }
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** Path of the cached file, empty until one is set. */
    public String path = "";
    /** Saved playback position in milliseconds; -1 when unknown. */
    public int progress = -1;

    /**
     * A new item with no file, state NONE and an unknown position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
