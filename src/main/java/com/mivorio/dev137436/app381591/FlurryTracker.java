package com.mivorio.dev137436.app381591;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class FlurryTracker {

    public static void trackPageView(String activityType) {
        // Every method here does nothing unless a.a() returns true.
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app381591");
            // A null or empty activity type omits the activity_type key instead of sending a blank
            // value.
            if (activityType != null && !activityType.equals(""))
                params.put("activity_type", activityType);

            a.a("page_view", params);
        }
    }

    public static boolean isTracking() {
        return a.a();
    }

    public static void endSession() {
        if (a.a())
            a.b();
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app381591");
            a.a("banner_ad", params);
        }
    }
}
