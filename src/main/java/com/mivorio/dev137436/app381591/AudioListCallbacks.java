/*
 * Both interfaces are empty, so a screen implements them only so it can be recognised by type.
 */
package com.mivorio.dev137436.app381591;

/** Marker interfaces of the screens that show a PlaylistAdapter. */
public final class AudioListCallbacks {
    private AudioListCallbacks() {
    }

    public interface OnTrackInfoListener {
    }

    public interface OnStateListener {
    }
}
