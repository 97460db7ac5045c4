package com.mivorio.dev137436.app381591;

/**
 * Audio focus changes: onToggle when focus is lost (canDuck: the loss allows ducking), onDismiss
 * when it is regained.
 */
public interface PanelCallback {
    void onToggle(boolean canDuck);
    void onDismiss();
}
