/*
 * Names each step and outcome of a playlist manager's load, expand and save; the stored and
 * broadcast form is name(), so renaming a constant changes it.
 */
package com.daltalix.bestcoveranime;

/**
 * Steps and results of a playlist manager's LOAD, EXPAND and SAVE. The managers keep the name of
 * the last one in their shared preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
