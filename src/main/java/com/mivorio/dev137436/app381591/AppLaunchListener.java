package com.mivorio.dev137436.app381591;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev137436.app381591");
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev137436.app381591");
        // The package name goes out twice: as a direct pair and inside the app_launch params.
        a.a("app_launch", params);
    }
}
