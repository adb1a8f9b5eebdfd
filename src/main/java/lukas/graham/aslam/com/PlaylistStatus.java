/*
 * Plain constants with no fields or methods; LOADING, EXPANDING and SAVING name work in progress,
 * and each has its own outcome values.
 */
package lukas.graham.aslam.com;

/**
 * Progress and outcome of a playlist manager's load, expand and save jobs, as kept in its
 * SharedPreferences and sent in its broadcasts.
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
