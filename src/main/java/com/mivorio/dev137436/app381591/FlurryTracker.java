/*
 * Static helpers over the Flurry agent that log page_view and banner_ad events tagged with the
 * package name, report whether a session is active, and end that session.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class FlurryTracker {

    public static void trackPageView(String activityType) {
        // Every method here does nothing unless a session is active.
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app381591");
            // A null or empty activity type is left out of the event rather than sent as a blank
            // value.
            if (activityType != null && !activityType.equals(""))
                params.put("activity_type", activityType);

            FlurryAgent.logEvent("page_view", params);
        }
    }

    /**
     * Reports the same session check that gates each logging method here.
     */
    public static boolean isTracking() {
        return FlurryAgent.isSessionActive();
    }

    public static void endSession(Context context) {
        // Only ends a session that is currently active.
        if (FlurryAgent.isSessionActive())
            FlurryAgent.onEndSession(context);
    }

    public static void trackBannerAd() {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app381591");
            FlurryAgent.logEvent("banner_ad", params);
        }
    }
}
