package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumMembershipLocalStore {
    private val mutationLock = Mutex()

    suspend fun syncedFingerprintIds(albumId: String): Set<String> {
        return rowsFor(albumId)
            .filter { row -> row.parsedSyncState == AlbumMembershipSyncState.Synced }
            .mapNotNull { row -> row.fingerprintId.takeIf { it.isNotBlank() } }
            .toSet()
    }

    // Drops pending additions for this album whose local asset no longer exists; returns how many were dropped.
    suspend fun pruneUnflushablePendingMemberships(
        albumId: String,
        aliveLocalAssetIds: Set<String>
    ): Int {
        val rows = loadRows()
        var removed = 0
        val kept = rows.filterNot { row ->
            val prune = row.albumId == albumId &&
                row.parsedSyncState == AlbumMembershipSyncState.PendingAdd &&
                row.localAssetId !in aliveLocalAssetIds
            if (prune) removed++
            prune
        }
        if (removed > 0) {
            persistRows(kept)
        }
        return removed
    }

    suspend fun rebindDeadLocalIds(
        albumId: String,
        aliveLocalAssetIds: Set<String>,
        aliveLocalIdByFingerprint: Map<String, String>
    ): Int {
        // Without a fingerprint map nothing can be rebound, so this returns 0 without taking the
        // lock.
        if (albumId.isBlank() || aliveLocalIdByFingerprint.isEmpty()) return 0
        // Holding the lock keeps another locked load-modify-persist from overwriting this one's
        // rows.
        return mutationLock.withLock {
            val rows = loadRows()
            val rebound = rebindDeadMembershipRows(
                rows,
                albumId,
                aliveLocalAssetIds,
                aliveLocalIdByFingerprint
            )
            // The same rows list is written back after the call, so rebound changes must already
            // be in it; nothing is written when zero.
            if (rebound > 0) persistRows(rows)
            rebound
        }
    }

    // Adds a synced row for each (localAssetId, fingerprintId) member not yet present in the album.
    suspend fun ensureSyncedRows(
        albumId: String,
        members: List<Pair<String, String>>
    ): Int {
        if (albumId.isBlank() || members.isEmpty()) return 0
        return mutationLock.withLock {
            val rows = loadRows()
            val aliveIds = rows.filter { row -> row.albumId == albumId }
                .map { row -> row.localAssetId }
                .toMutableSet()
            // Read once before the loop; new rows take consecutive sequence values in members
            // order.
            var nextSeq = nextAddedSequenceLocked(
                rows = rows,
                albumId = albumId
            )
            var added = 0
            for ((localAssetId, fingerprintId) in members) {
                if (localAssetId.isBlank()) continue
                // Checking against ids added earlier in this loop also collapses duplicate
                // localAssetIds within members, so each asset gets at most one row per album.
                if (localAssetId in aliveIds) continue
                rows += AlbumMembershipLocalRow(
                    albumId = albumId,
                    localAssetId = localAssetId,
                    fingerprintId = fingerprintId,
                    syncState = AlbumMembershipSyncState.Synced.raw,
                    addedSequence = nextSeq++
                )
                aliveIds += localAssetId
                added++
            }
            if (added > 0) persistRows(rows)
            added
        }
    }

}
