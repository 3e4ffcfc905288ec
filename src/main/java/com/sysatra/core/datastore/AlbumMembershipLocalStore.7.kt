package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton

@Singleton
class AlbumMembershipLocalStore {
    /**
     * Blank local ids are dropped here but kept by shareableLocalIds.
     */
    suspend fun visibleAlbumMemberLocalIds(): Set<String> =
        loadRows()
            .asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .map { it.localAssetId }
            .filter { it.isNotBlank() }
            .toSet()

    suspend fun localIdsNeedingContributorShareUpload(
        albumId: String,
        isContributorAlbum: Boolean,
    ): List<String> {
        // Only contributor albums ever need share uploads.
        if (!isContributorAlbum) return emptyList()
        return rowsFor(albumId)
            .filter { row ->
                row.parsedSyncState != AlbumMembershipSyncState.PendingRemove &&
                    !row.isShareImageSynced
            }.map { it.localAssetId }
    }

    suspend fun allAlbumIds(): Set<String> = loadRows().map { it.albumId }.toSet()

    /**
     * An empty collection means every album; distinct keeps one entry when a local id has several
     * rows in an album.
     */
    suspend fun visibleMemberLocalIdsByAlbumId(albumIds: Collection<String> = emptyList()): Map<String, List<String>> {
        val requested = albumIds.toSet()
        return loadRows()
            .filter { row ->
                row.parsedSyncState != AlbumMembershipSyncState.PendingRemove &&
                    (requested.isEmpty() || row.albumId in requested)
            }
            .groupBy { it.albumId }
            .mapValues { (_, rows) ->
                // Newest rows first, ties ordered by local asset id.
                rows
                    .sortedWith(
                        compareByDescending<AlbumMembershipLocalRow> { it.addedAtMillis }
                            .thenBy { it.localAssetId },
                    ).map { it.localAssetId }
                    .distinct()
            }
    }

    /**
     * Ids still held by any row that is not pending removal are left alone, so only rows whose
     * every copy is pending removal lose their synced flag; storage is written only if a flag
     * changed.
     */
    suspend fun resetShareSyncedForUnsharedLocalIds(localIds: Collection<String>) {
        if (localIds.isEmpty()) return
        val shareableLocal = shareableLocalIds()
        val unmatched = localIds.toSet() - shareableLocal
        if (unmatched.isEmpty()) return

        val rows = loadRows()
        var dirty = false
        rows.indices.forEach { index ->
            val row = rows[index]
            if (row.localAssetId in unmatched && row.isShareImageSynced) {
                rows[index] = row.copy(isShareImageSynced = false)
                dirty = true
            }
        }
        if (dirty) persistRows(rows)
    }

    private suspend fun shareableLocalIds(): Set<String> =
        loadRows()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .map { it.localAssetId }
            .toSet()

    /**
     * Returns the first matching row's fingerprint, even if that row is pending removal; a blank
     * fingerprint becomes null.
     */
    suspend fun fingerprintId(
        albumId: String,
        localAssetId: String,
    ): String? = rowsFor(albumId).firstOrNull { it.localAssetId == localAssetId }?.fingerprintId?.takeIf { it.isNotBlank() }
}
