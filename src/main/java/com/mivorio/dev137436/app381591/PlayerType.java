/*
 * Two constants only; since they are stored by name, renaming either breaks a stored value.
 */
package com.mivorio.dev137436.app381591;

/** How a remote file is played: from the network, or downloaded first. Stored by name() as DEFAULT_PLAY_MODE. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
