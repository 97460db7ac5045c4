/*
 * Starts the Flurry analytics session in onCreate, after the framework's own setup, with an
 * AppLaunchListener as its listener.
 */
package com.mivorio.dev137436.app381591;

import android.app.Application;

/** The app's start: opens the analytics session, whose launch listener logs app_launch. */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        com.flurry.android.FlurryAgent.startSession(this, new AppLaunchListener());
    }
}
