package com.sysatra.feature.shared

/** Burst-tolerant coalescing for REPLACE-policy WorkManager enqueues. */
object AlbumSyncCoalescePolicy {
    /**
     * REPLACE cancels a pending run under this name and restarts the delay, so a burst of enqueues
     * ends in one run 2 s after the last call.
     */
    const val uniqueWorkName = "album_sync_flush_all"
    const val debounceMs = 2_000L
}
