package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumMembershipLocalStore {
    private val mutationLock = Mutex()

    // Targeted prune for only one album.
    suspend fun pruneDeadLocalMemberships(
        albumId: String,
        aliveLocalAssetIds: Set<String>,
        aliveLocalIdByFingerprint: Map<String, String>,
    ): Int {
        if (albumId.isBlank()) return 0
        // Rebinding runs before the rows are loaded. A row whose asset id changed, but whose
        // fingerprint maps to an alive asset, gets the new id and survives the prune below. This
        // step is skipped when no fingerprints are given.
        if (aliveLocalIdByFingerprint.isNotEmpty()) {
            rebindDeadLocalIds(albumId, aliveLocalAssetIds, aliveLocalIdByFingerprint)
        }
        val rows = loadRows()
        var removed = 0
        val kept = buildList(rows.size) {
            for (row in rows) {
                // A blank local id can never match an alive asset, so such rows in this album are
                // always dropped. Rows of other albums are kept unchanged.
                if (row.albumId == albumId && (row.localAssetId.isBlank() || row.localAssetId !in aliveLocalAssetIds)) {
                    removed++
                    continue
                }
                add(row)
            }
        }
        // Storage is written only when something was removed.
        if (removed > 0) persistRows(kept)
        return removed
    }

    // Targeted: remove non-pending rows for a SPECIFIC album that lack both fingerprintId and isShareImageSynced=true.
    suspend fun pruneUnidentifiedSyncedMemberships(albumId: String): Int {
        return mutationLock.withLock {
            if (albumId.isBlank()) return@withLock 0
            val rows = loadRows()
            var removed = 0
            val kept = buildList(rows.size) {
                for (row in rows) {
                    if (row.albumId == albumId &&
                        row.fingerprintId.isBlank() &&
                        !row.isShareImageSynced &&
                        row.parsedSyncState != AlbumMembershipSyncState.PendingAdd &&
                        row.parsedSyncState != AlbumMembershipSyncState.PendingRemove
                    ) {
                        removed++
                        continue
                    }
                    add(row)
                }
            }
            if (removed > 0) persistRows(kept)
            removed
        }
    }

    suspend fun remapAlbumId(from: String, to: String) {
        if (from == to) return
        val rows = loadRows()
        var changed = false
        for (index in rows.indices) {
            if (rows[index].albumId == from) {
                rows[index] = rows[index].copy(albumId = to)
                changed = true
            }
        }
        if (!changed) return
        persistRows(rows)
    }

    suspend fun freezePendingAddsAsLocal(
        excludingSharedAlbumIds: Set<String> = emptySet(),
    ): Int {
        val rows = loadRows()
        var converted = 0
        for (index in rows.indices) {
            val row = rows[index]
            if (row.parsedSyncState != AlbumMembershipSyncState.PendingAdd) continue
            // Pending adds in excluded albums stay pending. All others are marked Synced.
            if (row.albumId in excludingSharedAlbumIds) continue
            rows[index] = row.copy(syncState = AlbumMembershipSyncState.Synced.raw)
            converted++
        }
        if (converted > 0) persistRows(rows)
        return converted
    }

    suspend fun freezePendingAddsAsLocal(albumId: String): Int {
        if (albumId.isBlank()) return 0
        val rows = loadRows()
        var converted = 0
        for (index in rows.indices) {
            val row = rows[index]
            if (row.albumId != albumId || row.parsedSyncState != AlbumMembershipSyncState.PendingAdd) continue
            rows[index] = row.copy(syncState = AlbumMembershipSyncState.Synced.raw)
            converted++
        }
        if (converted > 0) persistRows(rows)
        return converted
    }

}
