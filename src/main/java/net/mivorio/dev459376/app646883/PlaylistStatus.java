/*
 * Loading, expanding and saving each have an in-progress constant followed by success and error
 * outcomes; only loading and expanding have cancelled ones.
 */
package net.mivorio.dev459376.app646883;

/**
 * Progress of a playlist manager's jobs, kept by name in its shared preferences and sent in the
 * STATUS extra of its broadcasts.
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
