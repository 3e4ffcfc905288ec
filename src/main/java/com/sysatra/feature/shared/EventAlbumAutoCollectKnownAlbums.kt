package com.sysatra.feature.shared

/**
 * Known album ids from the in-memory cache plus pending creations minus pending deletions.
 * Returns null while the cache is not ready or when no album id is left.
 */
object EventAlbumAutoCollectKnownAlbums {
    fun ids(
        cacheReady: Boolean,
        cachedIds: Set<String>,
        pendingCreateIds: Set<String>,
        pendingDeleteIds: Set<String>,
    ): Set<String>? {
        if (!cacheReady) return null
        // Pending deletions are subtracted last and win over pending creations. For example,
        // cached {a, b}, create {c} and delete {b} give {a, c}.
        val live = (cachedIds + pendingCreateIds) - pendingDeleteIds
        // An empty result returns null, the same value as a cache that is not ready.
        return live.takeIf { it.isNotEmpty() }
    }
}
