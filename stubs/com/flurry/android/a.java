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
 */
public final class a {
    private static final String TAG = "FlurryStandIn";
    private static boolean active;
    private static final Map<String, String> sessionParams = new HashMap<>();
    private static final List<String> events = new ArrayList<>();

    private a() {
    }

    /** Starts a session and tells the launch listener. */
    public static synchronized void startSession(Context context, b launchListener) {
        active = true;
        if (launchListener != null)
            launchListener.a();
    }

    /** Whether a session runs. */
    public static synchronized boolean a() {
        return active;
    }

    /** Sets a session parameter. */
    public static synchronized void a(String key, String value) {
        sessionParams.put(key, value);
    }

    /** Logs an event with its parameters. */
    public static synchronized void a(String event, Map<String, String> params) {
        String line = event + " " + new java.util.TreeMap<>(params);
        events.add(line);
        Log.i(TAG, line);
    }

    /** Ends the session. */
    public static synchronized void b() {
        active = false;
    }

    /** The events logged so far, each as "name {params}". */
    public static synchronized List<String> events() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
