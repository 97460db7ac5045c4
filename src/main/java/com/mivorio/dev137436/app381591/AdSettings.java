/*
 * Holds only AdPlacement, the position that AdBannerHelper.loadBanner accepts; its short overload
 * passes LIST.
 */
package com.mivorio.dev137436.app381591;

/** Where a banner stands. */
public final class AdSettings {
    private AdSettings() {
    }

    public enum AdPlacement {
        LIST, CONTENT
    }
}
