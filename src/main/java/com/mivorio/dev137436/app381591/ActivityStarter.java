/*
 * Holds a context and an intent until run, which only calls startActivity, so the context must
 * still be able to start activities when the Runnable finally runs.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.Intent;

/** Starts an activity when run, e.g. once an interstitial has closed. */
final class ActivityStarter implements Runnable {
    private final Context context;
    private final Intent intent;

    ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
