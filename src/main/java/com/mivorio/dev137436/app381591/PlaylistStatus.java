/*
 * Names each stage of loading, expanding and saving a playlist, and each stage's possible
 * outcomes.
 */
package com.mivorio.dev137436.app381591;

/** Where a playlist manager stands; stored and broadcast by name(). */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
