package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton

@Singleton
class AlbumMembershipLocalStore {

    suspend fun isShareVideoSynced(albumId: String, localAssetId: String): Boolean =
        rowsFor(albumId).any { it.localAssetId == localAssetId && it.isShareVideoSynced }

    /**
     * Rows whose share image is synced and fingerprinted but whose live motion is not yet synced.
     */
    suspend fun liveMotionUnsyncedMemberships(
        albumId: String,
        limit: Int,
    ): List<AlbumMembershipLocalRow> {
        // A zero or negative limit returns an empty list without reading rows.
        if (limit <= 0) return emptyList()
        return rowsFor(albumId)
            .asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .filter { it.isShareImageSynced }
            .filter { !it.isLiveMotionSynced }
            .filter { it.fingerprintId.isNotBlank() }
            .take(limit)
            .toList()
    }

    suspend fun isLiveMotionSynced(albumId: String, localAssetId: String): Boolean =
        rowsFor(albumId).any { it.localAssetId == localAssetId && it.isLiveMotionSynced }

    suspend fun markLiveMotionSynced(
        albumId: String,
        localAssetId: String,
        atMillis: Long = System.currentTimeMillis(),
    ) {
        val rows = loadRows()
        val idx = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        // An unknown album or asset is a no-op; no row is inserted.
        if (idx < 0) return
        // Only the first row matching the album and asset is updated.
        rows[idx] = rows[idx].copy(liveMotionSyncedAtMillis = atMillis)
        persistRows(rows)
    }

    suspend fun clearShareImageSynced(albumId: String) {
        clearShareImageSynced(albumId, null)
    }

    /**
     * Clears share image synced marks so the rows re-enter the unsynced candidate pool.
     * [localAssetIds] limits the reset to those assets; pass null to clear the whole album.
     */
    suspend fun clearShareImageSynced(albumId: String, localAssetIds: Collection<String>?) {
        if (albumId.isBlank()) return
        // Blank asset ids are dropped before matching, so they can never select a row.
        val scopeIds = localAssetIds?.filter { it.isNotBlank() }?.toSet()
        // An empty scope, including one of only blank ids, clears nothing and does not widen to
        // the whole album; only null means the whole album.
        if (scopeIds != null && scopeIds.isEmpty()) return
        val rows = loadRows()
        var changed = false
        for (idx in rows.indices) {
            val row = rows[idx]
            if (row.albumId != albumId) continue
            // Rows that are already unsynced are skipped, so they never count as a change.
            if (!row.isShareImageSynced) continue
            if (scopeIds != null && row.localAssetId !in scopeIds) continue
            rows[idx] = row.copy(shareImageSyncedAtMillis = null)
            changed = true
        }
        // Storage is written only when at least one mark was cleared.
        if (changed) persistRows(rows)
    }

    /**
     * Only contributor albums have pending share images.
     */
    suspend fun shareImagePendingMemberships(
        albumId: String,
        limit: Int,
        isContributorAlbum: Boolean,
    ): List<AlbumMembershipLocalRow> {
        // Non-contributor albums always get an empty list, whatever the limit.
        if (!isContributorAlbum || limit <= 0) return emptyList()
        return shareImageUnsyncedMemberships(albumId, limit)
    }

    /**
     * Returns every hard-failed share image row of the album, with no limit,
     * optionally narrowed to [aliveLocalIds].
     */
    suspend fun shareImageHardFailedMemberships(
        albumId: String,
        hardFailedLocalIds: Set<String>,
        aliveLocalIds: Set<String>? = null,
        isContributorAlbum: Boolean,
    ): List<AlbumMembershipLocalRow> {
        if (!isContributorAlbum || hardFailedLocalIds.isEmpty()) return emptyList()
        val candidates = rowsFor(albumId)
            .asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .filter { it.visibilityRaw != "private" }
            .filter { it.localAssetId in hardFailedLocalIds }
            .filter { it.fingerprintId.isNotBlank() }
            .toList()
        if (candidates.isEmpty()) return emptyList()
        // A null alive set means no narrowing, while an empty set yields an empty result.
        return if (aliveLocalIds == null) candidates
        else candidates.filter { it.localAssetId in aliveLocalIds }
    }

    suspend fun shareImageUnsyncedMemberships(
        albumId: String,
        limit: Int,
    ): List<AlbumMembershipLocalRow> {
        if (limit <= 0) return emptyList()
        return rowsFor(albumId)
            .asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .filter { !it.isShareImageSynced }
            .filter { it.fingerprintId.isNotBlank() }
            .take(limit)
            .toList()
    }

}
