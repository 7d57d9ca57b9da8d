/*
 * Stages of loading, saving and expanding a playlist, each ending in success, error or, for load
 * and expand, cancellation.
 */
package com.mp3.lagu.lawas.malaysia;

/**
 * Progress of Audio314013_PlaylistManager, persisted by name so other components can read it.
 */
enum LoadStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
