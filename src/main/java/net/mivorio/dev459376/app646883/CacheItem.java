/*
 * Holds the changeable state of one cached episode in public fields that the cache code writes
 * directly. Each status constant carries a string resource used for display.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;

/**
 * One entry of the audio cache: whether the episode's file is downloaded, where it is, its cache
 * status and its saved playback position (ms).
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        /**
         * The resource id is turned into text only in getLabel, so the label uses whatever context
         * the caller passes.
         */
        private final int labelRes;

        CacheStatus(int labelRes) {
            this.labelRes = labelRes;
        }

        // text for the status line
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Starts as an empty string rather than null, so a new item can be read without a null check.
     */
    public String path = "";
    public int progress;

    /**
     * Returns a new instance on every call, so a caller may change its fields without touching any
     * other item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
