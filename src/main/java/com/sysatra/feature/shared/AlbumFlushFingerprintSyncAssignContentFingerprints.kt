package com.sysatra.feature.shared

import com.sysatra.core.database.LocalAssetDao

// Stores a snapshot row for each missing media id that has a uri but has not been indexed yet.
internal suspend fun AlbumFlushFingerprintSync.indexMissing(
    missing: List<Long>,
    dao: LocalAssetDao,
) {
    for (mediaId in missing) {
        // Missing snapshots, blank uris and already-indexed rows are skipped.
        val pending = unindexedSnapshotSource.snapshot(mediaId) ?: continue
        if (pending.uri.isBlank() || pending.indexedAt != null) continue
        // The stored copy carries the requested mediaId and has no fingerprint yet.
        dao.insertIfAbsent(
            pending.copy(
                mediaId = mediaId,
                serverFingerprintId = null,
            ),
        )
    }
}
