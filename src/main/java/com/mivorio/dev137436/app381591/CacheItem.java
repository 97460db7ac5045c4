/*
 * Keeps the mutable per-entry state of the audio cache in public fields. A new entry has no
 * status, is not downloaded, has an empty path and has no resume position. The nested Priority
 * enum maps each status to a string resource for display.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;

/** One entry of the audio cache: its status, cached flag, file path and resume position. */
public class CacheItem {
    public Priority priority = Priority.NONE;
    /** True once the file at path holds the whole download. */
    public boolean downloaded;
    public String path = "";
    /** Resume position in ms, -1 = none. */
    public int position = -1;

    /**
     * Returns a new entry with the defaults above on every call, so a caller may change it without
     * affecting other entries.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** The status of an entry; names travel as strings in broadcasts. */
    public enum Priority {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        /**
         * A string resource id read through Context.getText, so the label is resolved from the
         * app's resources for the current configuration.
         */
        private final int textResId;

        Priority(int textResId) {
            this.textResId = textResId;
        }

        /** The user-visible label of this status. */
        public CharSequence getText(Context context) {
            return context.getText(textResId);
        }
    }
}
