package com.ixlerel.dev11395.app108560;

/**
 * The playlist manager's progress through LOAD, EXPAND and SAVE. It is stored in shared
 * preferences by name() and read back with valueOf, so the constant names are part of the stored
 * format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
