package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/** Where a PlaylistManager's last job stands; stored by name in its preferences. */
public enum PlaylistStatus {
    /**
     * Grouped by job: load, expand, save. Saving has no cancelled state.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
