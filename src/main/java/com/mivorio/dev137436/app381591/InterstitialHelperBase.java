/*
 * Base for interstitial helpers: subclasses supply the ad trigger and the readiness and show
 * checks, and this class decides when the caller's pending action runs relative to the
 * interstitial, either before it, right after canShow, or at the next resume or stop. Static state
 * shared by all helpers holds the audio item taken from a Paused STATE_CHANGED broadcast while
 * awaitingItem is set. registerReceiver and unregisterReceiver manage the single receiver that
 * does this.
 */
package com.mivorio.dev137436.app381591;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  boolean enabled = true;

    // Remembers the paused audio item while an interstitial is pending.
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;
            if (!"com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED".equals(action)) return;
            String stateString = intent.getStringExtra("com.mivorio.dev137436.app381591.extra.STATE");
            // The STATE extra must name a PlaybackState constant, since valueOf accepts nothing
            // else.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
                case Paused:
                    // Only the first Paused broadcast after awaitingItem is set stores its item;
                    // later ones leave currentItem unchanged.
                    if (awaitingItem) {
                        currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app381591.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The caller's action for the current show call, run at most once and then cleared by
     * runPendingAction.
     */
    private Runnable pendingAction;
    static Context appContext;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static boolean shownFlag;
    private static AudioServiceReceiver receiver;

  static void registerReceiver(Context context) {
    // The static field keeps this to one registered receiver at a time for the whole process.
    if (receiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app381591.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      receiver = new AudioServiceReceiver();
      context.registerReceiver(receiver, filter);
    }
  }

  static void unregisterReceiver(Context context) {
    if (receiver != null) {
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException ex) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
        ex.printStackTrace();
      }
        // Cleared even if unregistering failed, so a later registerReceiver registers anew.
        receiver = null;
    }
  }

  protected abstract int getAdTrigger();
  protected abstract boolean doShow(Activity currentActivity);
  protected abstract boolean canShow(Activity currentActivity);
  protected abstract boolean isReady();
  protected abstract void load();

  protected final void handleResume() {
      if ((getAdTrigger() == AdTrigger.ON_RESUME) || (getAdTrigger() == AdTrigger.ON_RESUME_OR_STOP)) {
          runPendingAction();
      }
      AdBannerHelper.refresh();
  }

  protected final void handleStop() {
      if (getAdTrigger() == AdTrigger.ON_RESUME_OR_STOP) {
          runPendingAction();
      }
      AdBannerHelper.refresh();
  }

  protected void onHidden() {}

  private void runPendingAction() {
      if (pendingAction != null) {
          pendingAction.run();
          pendingAction = null;
      }
  }

  /**
   * E.g. with ON_RESUME and canShow true, the action waits for handleResume; with canShow false it
   * runs at once; with BEFORE_SHOW it runs before canShow is asked, and the later run finds
   * nothing pending. show itself never calls doShow.
   */
  public final boolean show(Activity currentActivity, Runnable pendingRunnable) {
      pendingAction = pendingRunnable;
      if (getAdTrigger() == AdTrigger.BEFORE_SHOW) {
          runPendingAction();
          AdBannerHelper.refresh();
      }
      boolean result = canShow(currentActivity);
      if ((!result) || (getAdTrigger() == AdTrigger.AFTER_SHOW)) {
          runPendingAction();
          AdBannerHelper.refresh();
      }
      return result;
  }

}
