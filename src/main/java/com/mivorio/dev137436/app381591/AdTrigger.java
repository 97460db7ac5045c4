/*
 * Plain int constants rather than an enum; NoInterstitial returns AFTER_SHOW from its
 * getAdTrigger.
 */
package com.mivorio.dev137436.app381591;

/** When an interstitial's pending action runs. */
public final class AdTrigger {
    private AdTrigger() {
    }

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_RESUME = 2;
    public static final int ON_RESUME_OR_STOP = 3;
}
