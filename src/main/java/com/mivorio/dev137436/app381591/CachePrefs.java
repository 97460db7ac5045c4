/*
 * Answers the cache switches from static fields set to true, with no setter here. The external
 * storage state is read again on every call, so the answer follows mounting changes.
 */
package com.mivorio.dev137436.app381591;

import android.os.Environment;

/** The cache settings: caching and background download of queued items are on. */
public final class CachePrefs {
    private static boolean enabled = true;
    private static boolean backgroundDownload = true;

    private CachePrefs() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isBackgroundDownloadEnabled() {
        return backgroundDownload;
    }

    /** True when external storage, which holds the cache folder, is mounted and writable. */
    public static boolean isStorageReady() {
        // A read-only mount reports a different state from MEDIA_MOUNTED, so it counts as not
        // ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
