package com.ixlerel.dev13548.app105546;

/** The step a playlist manager is at, kept in its preferences and sent with its broadcasts. */
public enum PlaylistStatus {
    /**
     * readStatus returns UNKNOWN when no status has been stored yet.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
