package com.mivorio.dev137436.app381591;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and leaves the
 * container empty; an interstitial request runs its action at once.
 */
public final class AdBannerHelper {
    private AdBannerHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        loadBanner(activity, container, AdSettings.AdPlacement.LIST, false);
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdSettings.AdPlacement placement,
                                  boolean suppressAdMob) {
        if (container != null)
            container.removeAllViews();
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void refresh() {
    }

    public static void runWithInterstitial(Activity activity, Runnable action) {
        action.run();
    }
}
