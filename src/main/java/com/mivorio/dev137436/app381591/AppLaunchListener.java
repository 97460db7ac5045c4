/*
 * Flurry session listener that, on each session start, tags the session with the package name and
 * logs an app_launch event carrying the same value.
 */
package com.mivorio.dev137436.app381591;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener {
    @Override
    public final void onSessionStarted() {
        FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev137436.app381591");
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev137436.app381591");
        FlurryAgent.logEvent("app_launch", params);
    }
}
