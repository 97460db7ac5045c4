/*
 * Keeps the session flag, properties and events only in this process's memory and log, where the
 * real agent reports them to the Flurry service; events() has no counterpart there.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (a service that is not rebuilt here), under the names the
 * app calls: it keeps the session and its logged events in memory and writes each event to the log.
 * startSession is the stand-in's own start, in place of the agent's Builder, which needs an API key.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryStandIn";
    private static boolean active;
    private static final Map<String, String> sessionParams = new HashMap<>();
    private static final List<String> events = new ArrayList<>();

    private FlurryAgent() {
    }

    /** Starts a session and tells the launch listener. */
    public static synchronized void startSession(Context context, FlurryAgentListener launchListener) {
        active = true;
        if (launchListener != null)
            launchListener.onSessionStarted();
    }

    /** Whether a session runs. */
    public static synchronized boolean isSessionActive() {
        return active;
    }

    /** Sets a session parameter. */
    public static synchronized void addSessionProperty(String key, String value) {
        sessionParams.put(key, value);
    }

    /** Logs an event with its parameters. */
    public static synchronized void logEvent(String event, Map<String, String> params) {
        String line = event + " " + new java.util.TreeMap<>(params);
        events.add(line);
        Log.i(TAG, line);
    }

    /** Ends the session. */
    public static synchronized void onEndSession(Context context) {
        active = false;
    }

    /** The events logged so far, each as "name {params}". */
    public static synchronized List<String> events() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
