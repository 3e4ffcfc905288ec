package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumMembershipLocalStore {
    private val mutationLock = Mutex()

    suspend fun pendingAlbumIds(): Set<String> {
        // Returns albums that have un-pushed local edits.
        return pendingRecords().map(AlbumMembershipLocalRow::albumId).toSet()
    }

    suspend fun applyAdds(albumId: String, localAssetIds: List<String>): Int {
        if (albumId.isBlank() || localAssetIds.isEmpty()) return 0

        // Loading, editing and persisting happen under one lock so concurrent calls cannot
        // overwrite each other's rows.
        return mutationLock.withLock {
            val rows = loadRows()
            var nextSequence = nextAddedSequenceLocked(rows, albumId)
            var changed = 0
            // Each id is handled once, so the count and sequence are not inflated. Starting at 5,
            // three new ids get 5, 6 and 7.
            for (assetId in localAssetIds.distinct()) {
                if (assetId.isBlank()) continue
                val existingIndex = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == assetId }
                if (existingIndex >= 0) {
                    val current = rows[existingIndex]
                    // Re-adding a pending removal turns it back into PendingAdd with a fresh
                    // sequence. Synced or PendingAdd rows are left alone and not counted.
                    if (current.parsedSyncState == AlbumMembershipSyncState.PendingRemove) {
                        rows[existingIndex] = current.copy(
                            syncState = AlbumMembershipSyncState.PendingAdd.raw,
                            addedSequence = nextSequence,
                            updatedAtEpochMs = System.currentTimeMillis(),
                        )
                        changed += 1
                        nextSequence += 1L
                    }
                    continue
                }
                rows += AlbumMembershipLocalRow(
                    albumId = albumId,
                    localAssetId = assetId,
                    syncState = AlbumMembershipSyncState.PendingAdd.raw,
                    addedSequence = nextSequence,
                    updatedAtEpochMs = System.currentTimeMillis(),
                )
                changed += 1
                nextSequence += 1L
            }
            // Storage is written only when a row changed.
            if (changed > 0) {
                persistRows(rows)
            }
            changed
        }
    }

    suspend fun applyRemoves(albumId: String, localAssetIds: List<String>): Int {
        if (albumId.isBlank() || localAssetIds.isEmpty()) return 0

        return mutationLock.withLock {
            val rows = loadRows()
            var changed = 0
            for (assetId in localAssetIds.distinct()) {
                if (assetId.isBlank()) continue
                val existingIndex = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == assetId }
                if (existingIndex < 0) continue
                val current = rows[existingIndex]
                when (current.parsedSyncState) {
                    // An add that was never pushed is deleted outright instead of being marked for
                    // removal, so no removal is queued for it.
                    AlbumMembershipSyncState.PendingAdd -> {
                        rows.removeAt(existingIndex)
                    }

                    // A row already PendingRemove is rewritten unchanged but still counted, so it
                    // still triggers a persist.
                    AlbumMembershipSyncState.Synced,
                    AlbumMembershipSyncState.PendingRemove,
                    -> {
                        rows[existingIndex] = current.copy(
                            syncState = AlbumMembershipSyncState.PendingRemove.raw,
                        )
                    }
                }
                changed += 1
            }
            if (changed > 0) {
                persistRows(rows)
            }
            changed
        }
    }

    suspend fun markSynced(albumId: String, localAssetId: String, uploadId: String?) {
        markSyncedAt(albumId, localAssetId, uploadId, System.currentTimeMillis())
    }
}
