package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    PanelCallback callback;

    public AudioFocusHelper(Context context, PanelCallback panelCallback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = panelCallback;
    }

    public final boolean requestFocus(int m) {
        // Stream 3 is music and m is the focus duration hint. Returns true only when the platform
        // grants the request (1).
        return 1 == this.audioManager.requestAudioFocus(this, 3, m);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        PanelCallback callback = this.callback;
        // Focus changes are ignored while no callback is set.
        if (callback == null) return;
        // -3: transient loss that may duck, -2/-1: loss, 1: gain
        switch (focusChange) {
            case -3:
                callback.onToggle(true);
                break;
            case -2:
            case -1:
                callback.onToggle(false);
                break;
            case 1:
                callback.onDismiss();
                break;
            // Other values, such as transient gains, are ignored.
            default:
                break;
        }
    }
}
