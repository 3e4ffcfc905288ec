package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumMembershipLocalStore @Inject constructor() {
    
    /**
     * Serializes every load-modify-persist sequence so two concurrent mutations cannot overwrite
     * each other's rows.
     */
    private val mutationLock = Mutex()

    /**
     * Marca un registro como sincronizado explícitamente. Si [fingerprintId] es nulo o está en
     * blanco se conserva el fingerprint que ya tenía la fila.
     */
    internal suspend fun markSyncedAt(
        albumId: String,
        localAssetId: String,
        fingerprintId: String?,
        atMillis: Long,
    ) = mutationLock.withLock {
        val rows = loadRows()
        val idx = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        // An unknown album and asset pair is a no-op, and nothing is persisted.
        if (idx >= 0) {
            rows[idx] = rows[idx].copy(
                syncState = AlbumMembershipSyncState.Synced.raw,
                fingerprintId = fingerprintId.orEmpty().ifBlank { rows[idx].fingerprintId },
                updatedAtMillis = atMillis,
            )
            persistRows(rows)
        }
    }
    
    /**
     * Borra las filas SYNCED del álbum cuyo `fingerprintId` está en [removedFingerprintIds] y cuya
     * última escritura local es anterior a [reconcileFloorMillis]. Devuelve el número de filas
     * borradas.
     */
    suspend fun pruneRemovedSyncedMembers(
        albumId: String,
        removedFingerprintIds: Collection<String>,
        reconcileFloorMillis: Long,
    ): Int {
        val normalizedRemoved = removedFingerprintIds
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toSet()
        // Ids are trimmed and blanks dropped first, so input like [" ", ""] returns 0 without
        // taking the lock.
        if (albumId.isBlank() || normalizedRemoved.isEmpty()) return 0

        return mutationLock.withLock {
            val rows = loadRows()
            val before = rows.size
            // The strict less-than keeps rows written at or after the floor, so a row marked
            // synced at exactly the floor survives this prune.
            rows.removeAll { row ->
                row.albumId == albumId &&
                    row.parsedSyncState == AlbumMembershipSyncState.Synced &&
                    row.fingerprintId in normalizedRemoved &&
                    row.updatedAtMillis < reconcileFloorMillis
            }
            val removedCount = before - rows.size
            if (removedCount > 0) persistRows(rows)
            removedCount
        }
    }
    
    suspend fun deleteRecord(albumId: String, localAssetId: String) = mutationLock.withLock {
        val rows = loadRows()
        val remaining = rows.filterNot { it.albumId == albumId && it.localAssetId == localAssetId }
        // Storage is rewritten only when a row actually matched.
        if (remaining.size != rows.size) persistRows(remaining)
    }
}
