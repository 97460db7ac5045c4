/*
 * Requests music-stream audio focus with itself as the listener, then maps later focus changes
 * onto a PanelCallback, so ducking, losing and regaining focus each reach a different callback
 * call.
 */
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

    public final boolean requestFocus(int durationHint) {
        // Returns true only when the platform grants the request.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        PanelCallback callback = this.callback;
        // A null callback turns every focus change into a no-op.
        if (callback == null) return;
        switch (focusChange) {
            // A ducking loss calls onToggle(true), while transient and permanent loss both call
            // onToggle(false).
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onToggle(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onToggle(false);
                break;
            // Regaining focus calls onDismiss, and any other focus value is ignored.
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onDismiss();
                break;
            default:
                break;
        }
    }
}
