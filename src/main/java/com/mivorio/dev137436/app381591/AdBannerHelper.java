/*
 * Static entry points that screens call for banners and interstitials. Loading a banner only
 * empties the given container, and refresh does nothing. Lifecycle events and interstitial
 * requests are all passed to one shared NoInterstitial through the handleResume, handleStop and
 * show methods it inherits from InterstitialHelperBase.
 */
package com.mivorio.dev137436.app381591;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and leaves the
 * container empty; an interstitial request runs its action at once, through an interstitial that can
 * never show.
 */
public final class AdBannerHelper {
    /**
     * A single instance for the whole process, so every activity's restart, stop and interstitial
     * request reach the same object.
     */
    private static final InterstitialHelperBase interstitial = new NoInterstitial();

    private AdBannerHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        loadBanner(activity, container, AdSettings.AdPlacement.LIST, false);
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdSettings.AdPlacement placement,
                                  boolean suppressAdMob) {
        // A null container is ignored; otherwise any views already in it are removed.
        if (container != null)
            container.removeAllViews();
    }

    public static void onActivityRestart() {
        interstitial.handleResume();
    }

    public static void onActivityStopped(Activity activity) {
        interstitial.handleStop();
    }

    public static void refresh() {
    }

    public static void runWithInterstitial(Activity activity, Runnable action) {
        interstitial.show(activity, action);
    }

    /** Stand-in interstitial: never ready and never shown, so show() runs the action at once. */
    private static final class NoInterstitial extends InterstitialHelperBase {
        @Override
        protected int getAdTrigger() {
            // Reports AdTrigger.AFTER_SHOW to the base class as the moment the pending action is
            // meant to run.
            return AdTrigger.AFTER_SHOW;
        }

        @Override
        protected boolean doShow(Activity currentActivity) {
            return false;
        }

        @Override
        protected boolean canShow(Activity currentActivity) {
            return false;
        }

        @Override
        protected boolean isReady() {
            return false;
        }

        @Override
        protected void load() {
        }
    }
}
