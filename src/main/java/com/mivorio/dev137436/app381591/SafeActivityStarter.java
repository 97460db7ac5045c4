/*
 * Wraps startActivity so callers can test a boolean and report a missing handler themselves.
 */
package com.mivorio.dev137436.app381591;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/** Starts an activity, answering false instead of throwing when no activity takes the intent. */
public final class SafeActivityStarter {
    private SafeActivityStarter() {
    }

    public static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
