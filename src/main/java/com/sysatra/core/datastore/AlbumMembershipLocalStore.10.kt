package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumMembershipLocalStore private constructor(
    private val mutationLock: Mutex,
) {
    suspend fun requeueSyncedAsPendingAdd(excludingSharedAlbumIds: Set<String>): Int {
        val rows = loadRows()
        var count = 0
        for (index in rows.indices) {
            val row = rows[index]
            // Rows in excluded albums keep their Synced state.
            if (row.parsedSyncState == AlbumMembershipSyncState.Synced && row.albumId !in excludingSharedAlbumIds) {
                rows[index] = row.copy(syncState = AlbumMembershipSyncState.PendingAdd.raw)
                count++
            }
        }
        // Storage is written only when at least one row changed.
        if (count > 0) persistRows(rows)
        return count
    }

    suspend fun requeueSyncedAsPendingAdd(albumId: String): Int {
        if (albumId.isBlank()) return 0
        val rows = loadRows()
        var count = 0
        for (index in rows.indices) {
            val row = rows[index]
            if (row.albumId != albumId || row.parsedSyncState != AlbumMembershipSyncState.Synced) continue
            rows[index] = row.copy(syncState = AlbumMembershipSyncState.PendingAdd.raw)
            count++
        }
        if (count > 0) persistRows(rows)
        return count
    }

    suspend fun requeueSyncedMissingFromServer(
        albumId: String,
        presentFingerprintIds: Set<String>,
        presentLocalAssetIds: Set<String>,
        excludeLocalAssetIds: Set<String> = emptySet(),
    ): List<String> {
        if (albumId.isBlank()) return emptyList()
        val rows = loadRows()
        val requeued = mutableListOf<String>()
        for (index in rows.indices) {
            val row = rows[index]
            if (row.albumId != albumId) continue
            if (row.parsedSyncState != AlbumMembershipSyncState.Synced) continue
            // Excluded assets stay Synced even when the server lacks them.
            if (row.localAssetId in excludeLocalAssetIds) continue
            // A blank fingerprint never counts as present, so such a row stays Synced only if its
            // local asset id is on the server.
            val fingerprintPresent = row.fingerprintId.takeIf { it.isNotBlank() }?.let { it in presentFingerprintIds } == true
            val assetPresent = row.localAssetId in presentLocalAssetIds
            // Either id being present keeps the row Synced. Only rows missing from both sets go
            // back to PendingAdd.
            if (fingerprintPresent || assetPresent) continue
            rows[index] = row.copy(syncState = AlbumMembershipSyncState.PendingAdd.raw)
            requeued += row.localAssetId
        }
        if (requeued.isEmpty()) return requeued
        persistRows(rows)
        return requeued
    }

    /**
     * Insert `Synced` rows for the given (localAssetId, fingerprintId) members
     * of an album that have no local row yet.
     *
     * Nothing is persisted if the caller passes an empty list of members.
     * Skips a member if any row already exists for the (album, asset) pair,
     * regardless of state.
     */
    suspend fun ensureLocalOnlySyncedRows(
        albumId: String,
        members: List<Pair<String, String>>,
        visibilityRaw: String = "",
    ): Int {
        if (albumId.isBlank() || members.isEmpty()) return 0
        mutationLock.withLock {
            val rows = loadRows()
            val existingAssetIds = rows.asSequence()
                .filter { it.albumId == albumId }
                .map { it.localAssetId }
                .toMutableSet()
            // Snapshot per-album addedSequence state once for this pass
            // so multiple inserts in the same call get incrementing values
            // without re-scanning storage.
            var nextAdded = nextAddedSequenceLocked(rows, albumId)
            var inserted = 0
            for ((localAssetId, fingerprintId) in members) {
                // Blank asset ids are skipped and not counted in the result.
                if (localAssetId.isBlank()) continue
                if (localAssetId in existingAssetIds) continue
                rows += AlbumMembershipLocalRow(
                    albumId = albumId,
                    localAssetId = localAssetId,
                    fingerprintId = fingerprintId,
                    syncState = AlbumMembershipSyncState.Synced.raw,
                    visibilityRaw = visibilityRaw,
                    addedSequence = nextAdded,
                )
                // Sequences stay contiguous within one call. If nextAdded starts at 5, three
                // inserts get 5, 6 and 7.
                nextAdded += 1L
                // Recording the new id here makes later duplicates in the same members list skip,
                // so the first fingerprint for an asset wins.
                existingAssetIds += localAssetId
                inserted++
            }
            if (inserted > 0) persistRows(rows)
            return inserted
        }
    }

    suspend fun albumVisibility(albumId: String): String? {
        if (albumId.isBlank()) return null
        // Rows pending removal are ignored. Returns the first non-blank visibility in row order,
        // or null if none has one.
        return rowsFor(albumId).asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .map { it.visibilityRaw }
            .firstOrNull { it.isNotBlank() }
    }

}
