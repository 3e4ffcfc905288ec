package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumMembershipLocalStore @Inject constructor(
) {
    private val mutationLock = Mutex()

    /**
     * Записывает новый fingerprintId. При смене fingerprintId отметки image/video-sync
     * и следующее за ними nullable-поле сбрасываются.
     */
    suspend fun updateFingerprint(albumId: String, localAssetId: String, fingerprintId: String) {
        // A blank fingerprintId is ignored, so an assigned fingerprint is never cleared through
        // this method.
        if (fingerprintId.isBlank()) return
        val rows = loadRows()
        val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        if (index < 0) return
        val current = rows[index]
        // An unchanged fingerprint returns early, so existing image/video sync marks are kept.
        if (current.fingerprintId == fingerprintId) return
        // This copy is positional: the three nulls fill the parameters after syncState, so
        // reordering the row's constructor changes which fields are reset.
        rows[index] = current.copy(current.albumId, current.localAssetId, fingerprintId, current.syncState, null, null, null)
        persistRows(rows)
    }

    /** Помечает, что фото участника альбома успешно загружено на сервер. */
    suspend fun markShareImageSynced(albumId: String, localAssetId: String, atMillis: Long = System.currentTimeMillis()) {
        val rows = loadRows()
        val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        // An unknown albumId/localAssetId pair is silently ignored; only the first matching row is
        // updated.
        if (index < 0) return
        rows[index] = rows[index].copy(shareImageSyncedAtMillis = atMillis)
        persistRows(rows)
    }

    /** Помечает, что видео участника альбома успешно загружено на сервер. */
    suspend fun markShareVideoSynced(albumId: String, localAssetId: String, atMillis: Long = System.currentTimeMillis()) {
        val rows = loadRows()
        val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        if (index < 0) return
        rows[index] = rows[index].copy(shareVideoSyncedAtMillis = atMillis)
        persistRows(rows)
    }

    /** Сбрасываем video-sync отметку участника альбома. */
    suspend fun clearShareVideoSynced(albumId: String, localAssetId: String) {
        mutationLock.withLock {
            val rows = loadRows()
            val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
            // Returning inside withLock still releases the mutex.
            if (index < 0) return
            // An already-clear mark skips the persist.
            if (rows[index].shareVideoSyncedAtMillis == null) return
            rows[index] = rows[index].copy(shareVideoSyncedAtMillis = null)
            persistRows(rows)
        }
    }

    /**
     * Возвращает участников альбома, которых нужно дозапостить видео на сервер.
     * Условия:
     *  - syncState != PendingRemove;
     *  - image уже загружено (isShareImageSynced);
     *  - video ещё не загружено (!isShareVideoSynced);
     *  - fingerprintId присвоен.
     *
     * @param albumId        идентификатор альбома
     * @param limit          максимум кандидатов
     */
    suspend fun shareVideoUnsyncedMemberships(albumId: String, limit: Int): List<AlbumMembershipLocalRow> {
        // take throws on a negative count, so zero or negative limits return early.
        if (limit <= 0) return emptyList()
        return rowsFor(albumId)
            .filter { row ->
                row.parsedSyncState != AlbumMembershipSyncState.PendingRemove &&
                    row.isShareImageSynced &&
                    !row.isShareVideoSynced &&
                    !row.fingerprintId.isBlank()
            }
            .take(limit)
    }

    /** Множество localAssetId с записанным video-sync timestamp. */
    suspend fun shareVideoSyncedLocalIds(albumId: String, localIds: Collection<String>): Set<String> {
        // Empty input returns without loading rows.
        if (localIds.isEmpty()) return emptySet()
        // Set lookup; duplicate localIds collapse.
        val wanted = localIds.toSet()
        return rowsFor(albumId)
            .filter { it.localAssetId in wanted && it.isShareVideoSynced }
            .map { it.localAssetId }
            .toSet()
    }

}
