package com.ixlerel.dev11395.app108560;

import android.content.Context;

/**
 * One cache entry: the download and play state of one episode URI, kept by AudioCacheMap. The
 * screens read copies of it from AudioCacheService.getCacheItem.
 */
public final class CacheItem {

    /**
     * What is happening to an entry; the screens show its label and AudioCacheService broadcasts
     * its name.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /** The text a screen shows for this state. */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    /** True while a downloaded copy is kept in the cache. */
    public boolean stored;
    public CacheState state = CacheState.NONE;
    /** Name of the downloaded copy inside the cache directory; "" when there is none. */
    public String fileName = "";
    /** Playback position of the episode, -1 when none was kept. */
    int position = -1;
    /** Full path of the downloaded copy when it was set explicitly; "" means the default path. */
    String path = "";
    /** Where a download in progress is written before it is complete. */
    String tempPath = "";

    /** An entry that knows nothing: returned when no cache is there to ask. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy, so that readers on other threads never see the map's own entry change. */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.stored = stored;
        item.state = state;
        item.fileName = fileName;
        item.position = position;
        item.path = path;
        item.tempPath = tempPath;
        return item;
    }
}
