package com.mivorio.dev137436.app381591;

/**
 * onToggle receives the new state. onDismiss carries no value.
 */
public interface PanelCallback {
    void onToggle(boolean state);
    void onDismiss();
}
