package com.flurry.android;

/** Stand-in for Flurry's listener that hears of a session's start. */
public interface FlurryAgentListener {
    void onSessionStarted();
}
