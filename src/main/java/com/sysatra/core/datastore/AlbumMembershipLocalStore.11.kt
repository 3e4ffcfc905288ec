package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class AlbumMembershipLocalStore. This part holds the
// visibility update for an album and the reconciliation of membership rows, plus
// small helpers for building keys and sequence numbers.
// Members of the class used here, declared in other parts:
//   private suspend fun loadRows(): MutableList<AlbumMembershipLocalRow>
//   private suspend fun persistRows(rows: List<AlbumMembershipLocalRow>)
@Singleton
class AlbumMembershipLocalStore {

    private val mutationLock = Mutex()

    suspend fun setAlbumVisibility(albumId: String, visibility: String): List<String> {
        if (albumId.isBlank() || visibility.isBlank()) return emptyList()
        // Stored lowercased, so the comparison below ignores case differences in the input.
        val normalizedVisibility = visibility.lowercase()
        val rows = loadRows()
        val touchedAssetIds = mutableListOf<String>()
        var changed = false
        rows.forEachIndexed { index, row ->
            if (row.albumId != albumId || row.parsedSyncState == AlbumMembershipSyncState.PendingRemove) return@forEachIndexed
            touchedAssetIds += row.localAssetId
            if (row.visibilityRaw != normalizedVisibility) {
                rows[index] = row.copy(visibilityRaw = normalizedVisibility)
                changed = true
            }
        }
        if (changed) persistRows(rows)
        return touchedAssetIds
    }

    suspend fun reconcileMembershipRows(
        byAlbum: Map<String, List<AlbumMembershipReconcileRow>>,
        visibilityByAlbumId: Map<String, String> = emptyMap(),
        currentUserId: String? = null
    ): Int = mutationLock.withLock {
        if (byAlbum.isEmpty()) return 0
        val rows = loadRows()
        val indexByKey = HashMap<String, Int>(rows.size)
        rows.forEachIndexed { index, row ->
            indexByKey[membershipKey(row.albumId, row.localAssetId)] = index
        }
        val fallbackUpdatedBy = currentUserId?.takeIf { it.isNotBlank() }.orEmpty()
        var added = 0
        var changed = false
        byAlbum.forEach { (albumId, membershipRows) ->
            if (albumId.isBlank()) return@forEach
            val visibility = visibilityByAlbumId[albumId].orEmpty()
            // Computed once per album, then bumped per append. If the album's highest sequence is
            // 4, two new assets get 5 and 6.
            var nextSequence = nextAddedSequenceLocked(rows, albumId)
            membershipRows.forEach { row ->
                val localAssetId = row.localAssetId
                if (localAssetId.isBlank()) return@forEach
                val key = membershipKey(albumId, localAssetId)
                val index = indexByKey[key]
                if (index != null) {
                    val old = rows[index]
                    // Rows queued for removal are left as they are, so a sync never brings them
                    // back.
                    if (old.parsedSyncState == AlbumMembershipSyncState.PendingRemove) return@forEach
                    // An existing uploader is kept. The current user fills in only when it is
                    // blank.
                    val updatedBy = old.uploadedBy.ifBlank { fallbackUpdatedBy.ifBlank { old.uploadedBy } }
                    val updated = old.copy(
                        fingerprintId = row.fingerprintId.ifBlank { old.fingerprintId },
                        syncStateRaw = AlbumMembershipSyncState.Synced.raw,
                        visibilityRaw = visibility.ifBlank { old.visibilityRaw },
                        uploadedBy = updatedBy
                    )
                    // Data-class equality skips the write when nothing actually differs.
                    if (updated != old) {
                        rows[index] = updated
                        changed = true
                    }
                } else {
                    rows += AlbumMembershipLocalRow(
                        albumId = albumId,
                        localAssetId = localAssetId,
                        fingerprintId = row.fingerprintId,
                        syncStateRaw = AlbumMembershipSyncState.Synced.raw,
                        visibilityRaw = visibility,
                        uploadedBy = fallbackUpdatedBy,
                        addedSequence = nextSequence
                    )
                    nextSequence += 1
                    added += 1
                    changed = true
                    // Indexing the appended row makes a repeat of the same asset later in this
                    // batch update that row instead of appending a second one.
                    indexByKey[key] = rows.lastIndex
                }
            }
        }
        if (changed) {
            persistRows(rows)
        }
        added
    }

    /**
     * The NUL separator keeps pairs like "a"+"bc" and "ab"+"c" apart, as long as neither id holds
     * a NUL itself.
     */
    private fun membershipKey(albumId: String, localAssetId: String): String = "$albumId\u0000$localAssetId"

    /**
     * An album with no rows starts at 1.
     */
    private fun nextAddedSequenceLocked(rows: List<AlbumMembershipLocalRow>, albumId: String): Long =
        rows.asSequence()
            .filter { it.albumId == albumId }
            .maxOfOrNull { it.addedSequence }
            ?.plus(1)
            ?: 1L

}
