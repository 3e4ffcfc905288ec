/*
 * Keeps a device-local table of album membership rows, stored as a single JSON string under one
 * key in a Preferences DataStore. Each read decodes the whole list, and each write re-encodes and
 * replaces it. Each row links an album to a local asset and carries a sync state (pending add,
 * pending remove or synced), an optional fingerprint id, per-media share-sync timestamps and an
 * addedSequence used for ordering. Local edits create pending rows, which server reconciliation,
 * healing and markSynced later turn into synced rows. Most mutators run their load, change and
 * persist steps inside one shared Mutex, while the read methods only decode a snapshot.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.AlbumMembershipSyncState
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Singleton scope gives one instance per application component, so every caller shares the same
 * mutationLock.
 */
@Singleton
class AlbumMembershipLocalStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * ignoreUnknownKeys lets stored JSON carrying extra fields still decode rather than fall into
     * the empty-list fallback in loadRows.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * The whole row list lives under this single string key, so every write replaces the full list
     * rather than one row.
     */
    internal val rowsKey: Preferences.Key<String> = stringPreferencesKey("membership_rows_v1")

    /**
     * The Mutex is not reentrant: code holding it must not call another method of this class that
     * also takes it, or the coroutine suspends forever.
     */
    private val mutationLock = Mutex()

    /**
     * Returns a fresh mutable list from the current DataStore snapshot, so callers may edit it in
     * place before persisting.
     */
    private suspend fun loadRows(): MutableList<AlbumMembershipLocalRow> {
        // A missing key means no rows have ever been stored and yields an empty list.
        val raw = context.albumSharedCacheDataStore.data.first()[rowsKey] ?: return mutableListOf()
        // Any decode failure is swallowed and also yields an empty list, so the next persist
        // overwrites the unreadable value.
        return runCatching {
            json.decodeFromString<List<AlbumMembershipLocalRow>>(raw).toMutableList()
        }.getOrElse { mutableListOf() }
    }

    /**
     * Replaces the stored JSON with the encoding of the given list; an empty list is stored as an
     * encoded empty array, not as a removed key.
     */
    private suspend fun persistRows(rows: List<AlbumMembershipLocalRow>) {
        context.albumSharedCacheDataStore.edit { mutable ->
            mutable[rowsKey] = json.encodeToString(rows)
        }
    }

    /** Removes all membership rows for [albumId]; delegates to [deleteAllMembership]. */
    suspend fun purgeOrphanContributorAlbum(albumId: String) {
        deleteAllMembership(albumId)
    }

    /**
     * Drops every row of the album in any sync state, including pending ones, without recording a
     * pending remove.
     */
    suspend fun deleteAllMembership(albumId: String) {
        mutationLock.withLock {
        val current = loadRows()
        val filtered = current.filterNot { it.albumId == albumId }
        // Inside the inline withLock this return leaves the function early and skips the write
        // when no row matched.
        if (filtered.size == current.size) return
        persistRows(filtered)
        }
    }

    /**
     * Strips the fingerprint and all three share-sync timestamps from every row of every album,
     * and returns how many rows had at least one of them set.
     */
    suspend fun clearAllFingerprintIds(): Int =
        mutationLock.withLock {
            // The counter is increased inside map, so it is only final after map has visited every
            // row, which is why the persist check sits in also.
            var cleared = 0
            loadRows()
                .map { row ->
                    if (row.fingerprintId.isNotBlank() ||
                        row.shareImageSyncedAtMillis != null ||
                        row.shareVideoSyncedAtMillis != null ||
                        row.liveMotionSyncedAtMillis != null
                    ) {
                        // For example, of three rows where only one has a fingerprint and another
                        // only a video timestamp, two are rewritten and 2 is returned.
                        cleared += 1
                        row.copy(
                            fingerprintId = "",
                            shareImageSyncedAtMillis = null,
                            shareVideoSyncedAtMillis = null,
                            liveMotionSyncedAtMillis = null,
                        )
                    } else {
                        row
                    }
                }
                .also { rows ->
                    if (cleared > 0) {
                        persistRows(rows)
                    }
                }
            cleared
        }

    /**
     * Counts both pending adds and pending removes for the album.
     */
    suspend fun pendingCount(albumId: String): Int = pendingRecords(albumId).size

    /**
     * Returns only assets waiting to be added; pending removes and synced rows are left out.
     */
    suspend fun pendingAddLocalIds(albumId: String): Set<String> =
        rowsFor(albumId)
            .filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
            .map { it.localAssetId }
            .toSet()

    /**
     * Keeps the stored order of rows, and the candidate queries below that take a limit depend on
     * that order.
     */
    suspend fun rowsFor(albumId: String): List<AlbumMembershipLocalRow> =
        loadRows().filter { it.albumId == albumId }

    /**
     * With a null albumId this spans all albums; otherwise the state filter runs first and the
     * album filter second.
     */
    suspend fun pendingRecords(albumId: String? = null): List<AlbumMembershipLocalRow> =
        loadRows()
            .filter {
                it.parsedSyncState == AlbumMembershipSyncState.PendingAdd ||
                    it.parsedSyncState == AlbumMembershipSyncState.PendingRemove
            }
            .let { all -> if (albumId == null) all else all.filter { it.albumId == albumId } }

    suspend fun pendingAlbumIds(): Set<String> {
        // Returns albums that have un-pushed local edits.
        return pendingRecords().map(AlbumMembershipLocalRow::albumId).toSet()
    }

    /**
     * Queues assets as pending adds and returns how many rows were created or changed. A blank
     * album or an empty list returns 0 before any storage access.
     */
    suspend fun applyAdds(albumId: String, localAssetIds: List<String>): Int {
        if (albumId.isBlank() || localAssetIds.isEmpty()) return 0

        return mutationLock.withLock {
            val rows = loadRows()
            // New or revived rows take increasing addedSequence values, starting one above the
            // album's current maximum.
            var nextSequence = nextAddedSequenceLocked(rows, albumId)
            var changed = 0
            // distinct() makes a repeated id in the input count once.
            for (assetId in localAssetIds.distinct()) {
                if (assetId.isBlank()) continue
                val existingIndex = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == assetId }
                // An existing row is changed only when it is a pending remove; a row already
                // synced or pending add is left alone and not counted.
                if (existingIndex >= 0) {
                    val current = rows[existingIndex]
                    if (current.parsedSyncState == AlbumMembershipSyncState.PendingRemove) {
                        // Reviving a pending remove gives it a fresh sequence, so it sorts as
                        // newly added. For example, with the album's max sequence at 4 and input
                        // [a, b, a], where a is new and b is a pending remove, a gets 5, b gets 6,
                        // and 2 is returned.
                        rows[existingIndex] = current.copy(
                            syncState = AlbumMembershipSyncState.PendingAdd.raw,
                            addedSequence = nextSequence,
                            updatedAtMillis = System.currentTimeMillis(),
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
                    updatedAtMillis = System.currentTimeMillis(),
                )
                changed += 1
                nextSequence += 1L
            }
            if (changed > 0) {
                persistRows(rows)
            }
            changed
        }
    }

    /**
     * Marks assets for removal from the album and returns how many input ids matched a row.
     */
    suspend fun applyRemoves(albumId: String, localAssetIds: List<String>): Int {
        if (albumId.isBlank() || localAssetIds.isEmpty()) return 0

        return mutationLock.withLock {
            val rows = loadRows()
            var changed = 0
            for (assetId in localAssetIds.distinct()) {
                if (assetId.isBlank()) continue
                val existingIndex = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == assetId }
                // Ids with no row in the album are skipped without being counted.
                if (existingIndex < 0) continue
                val current = rows[existingIndex]
                when (current.parsedSyncState) {
                    // A pending add was never pushed, so it is deleted outright rather than turned
                    // into a pending remove.
                    AlbumMembershipSyncState.PendingAdd -> {
                        // removeAt shifts the later indices, but each loop pass looks up its row
                        // again with indexOfFirst, so no stale index is reused.
                        rows.removeAt(existingIndex)
                    }

                    // A synced row becomes a pending remove. A row that is already a pending
                    // remove is rewritten unchanged but still counted and persisted.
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

    /**
     * Stamps the current time and passes uploadId on as the fingerprint argument of markSyncedAt.
     */
    suspend fun markSynced(albumId: String, localAssetId: String, uploadId: String?) {
        markSyncedAt(albumId, localAssetId, uploadId, System.currentTimeMillis())
    }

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
        // Only the first row matching the album and asset is updated; when no row matches, nothing
        // is written.
        val rows = loadRows()
        val idx = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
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
        // Ids are trimmed and blanks are dropped, so an input of only blank strings returns 0
        // without touching storage.
        val normalizedRemoved = removedFingerprintIds
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toSet()
        if (albumId.isBlank() || normalizedRemoved.isEmpty()) return 0

        return mutationLock.withLock {
            val rows = loadRows()
            val before = rows.size
            // A row is removed only if all four conditions hold. The time check is strict: with a
            // floor of 1000, a row updated at 1000 is kept and one at 999 is removed.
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
    
    /**
     * Removes every row for the album and asset pair in any state, and writes only when something
     * was removed.
     */
    suspend fun deleteRecord(albumId: String, localAssetId: String) = mutationLock.withLock {
        val rows = loadRows()
        val remaining = rows.filterNot { it.albumId == albumId && it.localAssetId == localAssetId }
        if (remaining.size != rows.size) persistRows(remaining)
    }

    /**
     * Записывает новый fingerprintId. При смене fingerprintId отметки image/video-sync
     * и следующее за ними nullable-поле сбрасываются.
     */
    suspend fun updateFingerprint(albumId: String, localAssetId: String, fingerprintId: String) {
        // A blank fingerprint is ignored, so this method cannot clear a fingerprint;
        // clearAllFingerprintIds does that.
        if (fingerprintId.isBlank()) return
        mutationLock.withLock {
        val rows = loadRows()
        val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        if (index < 0) return
        val current = rows[index]
        // Setting the same fingerprint again returns without resetting the timestamps.
        if (current.fingerprintId == fingerprintId) return
        // Positional copy: the three parameters after syncState are set to null, and every later
        // parameter keeps its current value through copy's defaults.
        rows[index] = current.copy(current.albumId, current.localAssetId, fingerprintId, current.syncState, null, null, null)
        persistRows(rows)
        }
    }

    /** Помечает, что фото участника альбома успешно загружено на сервер. */
    suspend fun markShareImageSynced(albumId: String, localAssetId: String, atMillis: Long = System.currentTimeMillis()) {
        mutationLock.withLock {
        val rows = loadRows()
        val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        if (index < 0) return
        rows[index] = rows[index].copy(shareImageSyncedAtMillis = atMillis)
        persistRows(rows)
        }
    }

    /** Помечает, что видео участника альбома успешно загружено на сервер. */
    suspend fun markShareVideoSynced(albumId: String, localAssetId: String, atMillis: Long = System.currentTimeMillis()) {
        mutationLock.withLock {
        val rows = loadRows()
        val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        if (index < 0) return
        rows[index] = rows[index].copy(shareVideoSyncedAtMillis = atMillis)
        persistRows(rows)
        }
    }

    /** Сбрасываем video-sync отметку участника альбома. */
    suspend fun clearShareVideoSynced(albumId: String, localAssetId: String) {
        // Writes only when the row exists and currently has a video timestamp.
        mutationLock.withLock {
            val rows = loadRows()
            val index = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
            if (index < 0) return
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
        // A zero or negative limit returns an empty list without loading rows.
        if (limit <= 0) return emptyList()
        // Candidates come in stored row order, so the first limit matching rows win each time
        // until they are marked synced.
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
        if (localIds.isEmpty()) return emptySet()
        // Ids in localIds with no row in this album are simply absent from the result.
        val wanted = localIds.toSet()
        return rowsFor(albumId)
            .filter { it.localAssetId in wanted && it.isShareVideoSynced }
            .map { it.localAssetId }
            .toSet()
    }

    /**
     * Reads the whole store on each call, so checking many assets one by one decodes the list each
     * time; shareVideoSyncedLocalIds answers a batch in one read.
     */
    suspend fun isShareVideoSynced(albumId: String, localAssetId: String): Boolean =
        rowsFor(albumId).any { it.localAssetId == localAssetId && it.isShareVideoSynced }

    /**
     * Rows whose share image is synced and fingerprinted but whose live motion is not yet synced.
     */
    suspend fun liveMotionUnsyncedMemberships(
        albumId: String,
        limit: Int,
    ): List<AlbumMembershipLocalRow> {
        // Same shape as the video query, but it filters on the live motion mark and is evaluated
        // lazily, so filtering stops once limit rows are found.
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
        mutationLock.withLock {
        val rows = loadRows()
        val idx = rows.indexOfFirst { it.albumId == albumId && it.localAssetId == localAssetId }
        // A missing row returns without a write; an existing stamp is overwritten.
        if (idx < 0) return
        rows[idx] = rows[idx].copy(liveMotionSyncedAtMillis = atMillis)
        persistRows(rows)
        }
    }

    /**
     * Delegates with a null scope, which clears the image mark on every row of the album.
     */
    suspend fun clearShareImageSynced(albumId: String) {
        clearShareImageSynced(albumId, null)
    }

    /**
     * Clears share image synced marks so the rows re-enter the unsynced candidate pool.
     * [localAssetIds] limits the reset to those assets; pass null to clear the whole album.
     */
    suspend fun clearShareImageSynced(albumId: String, localAssetIds: Collection<String>?) {
        if (albumId.isBlank()) return
        // Blank ids are dropped. A non-null scope left empty after that returns early, so it never
        // widens into a whole-album reset.
        val scopeIds = localAssetIds?.filter { it.isNotBlank() }?.toSet()
        if (scopeIds != null && scopeIds.isEmpty()) return
        mutationLock.withLock {
        val rows = loadRows()
        var changed = false
        for (idx in rows.indices) {
            val row = rows[idx]
            if (row.albumId != albumId) continue
            if (!row.isShareImageSynced) continue
            // With a scope, rows of the album whose asset is outside it keep their image mark.
            if (scopeIds != null && row.localAssetId !in scopeIds) continue
            rows[idx] = row.copy(shareImageSyncedAtMillis = null)
            changed = true
        }
        if (changed) persistRows(rows)
        }
    }

    /**
     * Only contributor albums have pending share images.
     */
    suspend fun shareImagePendingMemberships(
        albumId: String,
        limit: Int,
        isContributorAlbum: Boolean,
    ): List<AlbumMembershipLocalRow> {
        // A non-contributor album or a non-positive limit returns an empty list before any storage
        // read.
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
        // Unlike the unsynced queries, this one ignores limit and whether the image is already
        // synced; it selects only by the hard-failed id set.
        if (!isContributorAlbum || hardFailedLocalIds.isEmpty()) return emptyList()
        val candidates = rowsFor(albumId)
            .asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .filter { it.visibilityRaw != "private" }
            .filter { it.localAssetId in hardFailedLocalIds }
            .filter { it.fingerprintId.isNotBlank() }
            .toList()
        if (candidates.isEmpty()) return emptyList()
        // A null aliveLocalIds means no narrowing, while an empty set narrows to an empty result.
        return if (aliveLocalIds == null) candidates
        else candidates.filter { it.localAssetId in aliveLocalIds }
    }

    suspend fun shareImageUnsyncedMemberships(
        albumId: String,
        limit: Int,
    ): List<AlbumMembershipLocalRow> {
        // Only fingerprinted rows qualify, so assets still without a fingerprint never appear as
        // image upload candidates.
        if (limit <= 0) return emptyList()
        return rowsFor(albumId)
            .asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .filter { !it.isShareImageSynced }
            .filter { it.fingerprintId.isNotBlank() }
            .take(limit)
            .toList()
    }

    /** Share + 画像として同期済みの行のうち、指定 localId に含まれるものを返す。 */
    suspend fun shareImageSyncedLocalIds(
        albumId: String,
        localIds: Collection<String>,
    ): Set<String> {
        // Returns the subset of the requested ids whose row in this album has an image sync mark.
        if (localIds.isEmpty()) return emptySet()
        val want = localIds.toSet()
        return rowsFor(albumId)
            .filter { it.localAssetId in want && it.isShareImageSynced }
            .map { it.localAssetId }
            .toSet()
    }

    /** 指定 localId のうち、Synced 状態の membership を持つものを返す。 */
    suspend fun syncedMembershipLocalIds(
        albumId: String,
        localIds: Collection<String>,
    ): Set<String> {
        // Pending adds and pending removes are left out; only rows in the synced state count.
        if (localIds.isEmpty()) return emptySet()
        val want = localIds.toSet()
        return rowsFor(albumId)
            .filter { it.localAssetId in want && it.parsedSyncState == AlbumMembershipSyncState.Synced }
            .map { it.localAssetId }
            .toSet()
    }

    /**
     * PendingAdd のうち、サーバーにすでに存在するアイテムを Synced へ昇格し、その件数を返す。
     * fingerprint が一致しない場合は localId からサーバー側の fingerprint を引く。
     */
    suspend fun healPendingAddsIfPresentOnServer(
        albumId: String,
        serverFingerprintIds: Set<String>,
        fingerprintByServerLocalId: Map<String, String>,
    ): Int {
        // Pending rows are read once without the lock, and each markSynced call below then takes
        // the lock and reloads the store on its own.
        val pending = rowsFor(albumId).filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
        if (pending.isEmpty()) return 0
        var healed = 0
        for (row in pending) {
            // A blank stored fingerprint cannot match, so such rows fall through to the lookup by
            // local asset id.
            val fp = row.fingerprintId.takeIf { it.isNotBlank() }
            if (fp != null && serverFingerprintIds.contains(fp)) {
                // The first branch wins when both could apply. For example, a row with fingerprint
                // f1 where f1 is in serverFingerprintIds is healed with f1 even if the map has a
                // different value for its asset.
                markSynced(albumId, row.localAssetId, fp)
                healed++
            } else if (fingerprintByServerLocalId[row.localAssetId] != null) {
                // If the mapped fingerprint is blank, markSyncedAt keeps the row's old fingerprint
                // while still setting the synced state.
                markSynced(albumId, row.localAssetId, fingerprintByServerLocalId.getValue(row.localAssetId))
                healed++
            }
        }
        // Counts rows this method sent to markSynced, including any that another writer had
        // already changed or removed in between.
        return healed
    }

    /** PendingRemove 以外の membership 行。 */
    suspend fun visibleMembershipRows(albumId: String): List<AlbumMembershipLocalRow> =
        rowsFor(albumId).filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }

    /** 指定 localId のいずれかを含むアルバムIDの和集合（PendingRemove は除く）。空白の localId は無視する。 */
    suspend fun unionAlbumIdsForLocalIds(localAssetIds: Collection<String>): Set<String> {
        if (localAssetIds.isEmpty()) return emptySet()
        // Blank ids are dropped first, so an input of only blanks returns an empty set.
        val want = localAssetIds.filter { it.isNotBlank() }.toSet()
        if (want.isEmpty()) return emptySet()
        // Scans rows of every album, so the result unions albums across the whole store.
        return loadRows()
            .asSequence()
            .filter {
                it.localAssetId in want &&
                    it.parsedSyncState != AlbumMembershipSyncState.PendingRemove
            }
            .map { it.albumId }
            .toSet()
    }

    /**
     * Same rows as visibleMembershipRows, reduced to a set of asset ids.
     */
    suspend fun visibleLocalIds(albumId: String): Set<String> =
        visibleMembershipRows(albumId).map { it.localAssetId }.toSet()

    /** 追加された順に端末IDを返し、重複は最初の方を残す。 */
    suspend fun visibleLocalIdsInAddedSequence(albumId: String): List<String> =
        visibleMembershipRows(albumId)
            .sortedWith(
                compareBy<AlbumMembershipLocalRow> { it.addedSequence }
                    .thenBy { it.localAssetId },
            )
            .map { it.localAssetId }
            .distinct()

    /**
     * Covers all albums; blank asset ids are dropped from the set.
     */
    suspend fun visibleAlbumMemberLocalIds(): Set<String> =
        loadRows()
            .asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .map { it.localAssetId }
            .filter { it.isNotBlank() }
            .toSet()

    /**
     * Unlike the unsynced pool, this list does not require a fingerprint and has no limit.
     */
    suspend fun localIdsNeedingContributorShareUpload(
        albumId: String,
        isContributorAlbum: Boolean,
    ): List<String> {
        if (!isContributorAlbum) return emptyList()
        return rowsFor(albumId)
            .filter { row ->
                row.parsedSyncState != AlbumMembershipSyncState.PendingRemove &&
                    !row.isShareImageSynced
            }.map { it.localAssetId }
    }

    /**
     * Includes albums whose only rows are pending removes.
     */
    suspend fun allAlbumIds(): Set<String> = loadRows().map { it.albumId }.toSet()

    /**
     * An empty albumIds, the default, means every album; albums with no visible rows get no map
     * entry.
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
                        compareByDescending<AlbumMembershipLocalRow> { it.addedSequence }
                            .thenBy { it.localAssetId },
                    ).map { it.localAssetId }
                    .distinct()
            }
    }

    /**
     * Clears the image mark only for ids that have no non-pending-remove row in any album; ids
     * still visible somewhere are untouched.
     */
    suspend fun resetShareSyncedForUnsharedLocalIds(localIds: Collection<String>) {
        if (localIds.isEmpty()) return
        val shareableLocal = shareableLocalIds()
        // For example, if x appears only as a pending remove row carrying an image mark and y is a
        // synced row elsewhere, unmatched is {x}, and only x's row is reset.
        val unmatched = localIds.toSet() - shareableLocal
        if (unmatched.isEmpty()) return

        // This second load happens after shareableLocalIds has already read the store, so the two
        // reads are separate snapshots.
        val rows = loadRows()
        var dirty = false
        rows.indices.forEach { index ->
            val row = rows[index]
            if (row.localAssetId in unmatched && row.isShareImageSynced) {
                rows[index] = row.copy(shareImageSyncedAtMillis = null)
                dirty = true
            }
        }
        if (dirty) persistRows(rows)
    }

    /**
     * Treats an id as shareable when it has any non-pending-remove row in any album.
     */
    private suspend fun shareableLocalIds(): Set<String> =
        loadRows()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .map { it.localAssetId }
            .toSet()

    /**
     * Uses the first row in stored order for the pair and maps a blank fingerprint to null, so
     * callers never see an empty string here.
     */
    suspend fun fingerprintId(
        albumId: String,
        localAssetId: String,
    ): String? = rowsFor(albumId).firstOrNull { it.localAssetId == localAssetId }?.fingerprintId?.takeIf { it.isNotBlank() }

    /**
     * Only synced rows with a non-blank fingerprint contribute.
     */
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
        return mutationLock.withLock {
        val rows = loadRows()
        var removed = 0
        // The counter is increased inside the filterNot predicate, which runs once per row, so
        // removed equals the number of rows dropped.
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
        removed
        }
    }

    suspend fun rebindDeadLocalIds(
        albumId: String,
        aliveLocalAssetIds: Set<String>,
        aliveLocalIdByFingerprint: Map<String, String>
    ): Int {
        // An empty fingerprint map returns 0 before loading, because there would be nothing to
        // rebind to.
        if (albumId.isBlank() || aliveLocalIdByFingerprint.isEmpty()) return 0
        return mutationLock.withLock {
            val rows = loadRows()
            // rebindDeadMembershipRows gets the mutable list, and that same list is persisted when
            // the count it returns is positive.
            val rebound = rebindDeadMembershipRows(
                rows,
                albumId,
                aliveLocalAssetIds,
                aliveLocalIdByFingerprint
            )
            if (rebound > 0) persistRows(rows)
            rebound
        }
    }

    // Adds a synced row for each (localAssetId, fingerprintId) member not yet present in the album.
    suspend fun ensureSyncedRows(
        albumId: String,
        members: List<Pair<String, String>>
    ): Int {
        // Returns how many rows were inserted; members whose asset already has a row in the album,
        // in any state, are skipped.
        if (albumId.isBlank() || members.isEmpty()) return 0
        return mutationLock.withLock {
            val rows = loadRows()
            // Tracks asset ids seen so far, so a member listed twice in one call is inserted only
            // once.
            val aliveIds = rows.filter { row -> row.albumId == albumId }
                .map { row -> row.localAssetId }
                .toMutableSet()
            var nextSeq = nextAddedSequenceLocked(
                rows = rows,
                albumId = albumId
            )
            var added = 0
            for ((localAssetId, fingerprintId) in members) {
                if (localAssetId.isBlank()) continue
                if (localAssetId in aliveIds) continue
                // The fingerprint is stored as given, even when blank; the post-increment gives
                // each insert the next sequence value.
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

    // Targeted prune for only one album.
    suspend fun pruneDeadLocalMemberships(
        albumId: String,
        aliveLocalAssetIds: Set<String>,
        aliveLocalIdByFingerprint: Map<String, String>,
    ): Int {
        // A blank album id returns 0 before both the rebind and the prune.
        if (albumId.isBlank()) return 0
        if (aliveLocalIdByFingerprint.isNotEmpty()) {
            // Rebinding runs before this method takes the lock, because the Mutex is not reentrant
            // and rebindDeadLocalIds takes it itself.
            rebindDeadLocalIds(albumId, aliveLocalAssetIds, aliveLocalIdByFingerprint)
        }
        return mutationLock.withLock {
        val rows = loadRows()
        var removed = 0
        val kept = buildList(rows.size) {
            for (row in rows) {
                // Removes every row of the album whose asset is blank or not alive, in any sync
                // state. An empty alive set removes all of the album's rows.
                if (row.albumId == albumId && (row.localAssetId.isBlank() || row.localAssetId !in aliveLocalAssetIds)) {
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

    // Targeted: remove non-pending rows for a SPECIFIC album that lack both fingerprintId and isShareImageSynced=true.
    suspend fun pruneUnidentifiedSyncedMemberships(albumId: String): Int {
        return mutationLock.withLock {
            // The blank check sits inside the lock, and return@withLock hands 0 back as the
            // method's result.
            if (albumId.isBlank()) return@withLock 0
            val rows = loadRows()
            var removed = 0
            val kept = buildList(rows.size) {
                for (row in rows) {
                    // A row is dropped only when it is synced, has no fingerprint and has no image
                    // mark; pending rows and rows with either identifier survive.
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

    /**
     * Moves every row of from to the album to, keeping all other fields; when from equals to, or
     * no row matches, nothing is written.
     */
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

    /**
     * Turns pending adds into synced rows without any server call, for every album except those
     * listed. The default empty set covers all albums.
     */
    suspend fun freezePendingAddsAsLocal(
        excludingSharedAlbumIds: Set<String> = emptySet(),
    ): Int {
        return mutationLock.withLock {
        val rows = loadRows()
        var converted = 0
        for (index in rows.indices) {
            val row = rows[index]
            if (row.parsedSyncState != AlbumMembershipSyncState.PendingAdd) continue
            // Excluded albums keep their pending adds, so those rows remain in pendingRecords.
            if (row.albumId in excludingSharedAlbumIds) continue
            rows[index] = row.copy(syncState = AlbumMembershipSyncState.Synced.raw)
            converted++
        }
        if (converted > 0) persistRows(rows)
        converted
        }
    }

    /**
     * Same conversion limited to one album; a blank id returns 0.
     */
    suspend fun freezePendingAddsAsLocal(albumId: String): Int {
        if (albumId.isBlank()) return 0
        return mutationLock.withLock {
        val rows = loadRows()
        var converted = 0
        for (index in rows.indices) {
            val row = rows[index]
            if (row.albumId != albumId || row.parsedSyncState != AlbumMembershipSyncState.PendingAdd) continue
            rows[index] = row.copy(syncState = AlbumMembershipSyncState.Synced.raw)
            converted++
        }
        if (converted > 0) persistRows(rows)
        converted
        }
    }

    /**
     * The reverse of freezePendingAddsAsLocal: synced rows outside the excluded albums become
     * pending adds again, with their addedSequence unchanged.
     */
    suspend fun requeueSyncedAsPendingAdd(excludingSharedAlbumIds: Set<String>): Int {
        val rows = loadRows()
        var count = 0
        for (index in rows.indices) {
            val row = rows[index]
            if (row.parsedSyncState == AlbumMembershipSyncState.Synced && row.albumId !in excludingSharedAlbumIds) {
                rows[index] = row.copy(syncState = AlbumMembershipSyncState.PendingAdd.raw)
                count++
            }
        }
        if (count > 0) persistRows(rows)
        return count
    }

    /**
     * Per-album form; a blank id returns 0 before loading.
     */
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

    /**
     * Requeues synced rows the server no longer reports and returns their asset ids in stored
     * order.
     */
    suspend fun requeueSyncedMissingFromServer(
        albumId: String,
        presentFingerprintIds: Set<String>,
        presentLocalAssetIds: Set<String>,
        excludeLocalAssetIds: Set<String> = emptySet(),
    ): List<String> {
        if (albumId.isBlank()) return emptyList()
        return mutationLock.withLock {
        val rows = loadRows()
        val requeued = mutableListOf<String>()
        for (index in rows.indices) {
            val row = rows[index]
            if (row.albumId != albumId) continue
            if (row.parsedSyncState != AlbumMembershipSyncState.Synced) continue
            // Excluded assets keep their synced state even if absent from both present sets.
            if (row.localAssetId in excludeLocalAssetIds) continue
            // A blank fingerprint counts as not present, so such a row survives only through its
            // asset id.
            val fingerprintPresent = row.fingerprintId.takeIf { it.isNotBlank() }?.let { it in presentFingerprintIds } == true
            val assetPresent = row.localAssetId in presentLocalAssetIds
            // For example, a synced row (a1, f1) is kept if f1 is present or a1 is present, and is
            // requeued only when neither is.
            if (fingerprintPresent || assetPresent) continue
            rows[index] = row.copy(syncState = AlbumMembershipSyncState.PendingAdd.raw)
            requeued += row.localAssetId
        }
        // Nothing changed, so the empty list is returned from inside withLock without a write.
        if (requeued.isEmpty()) return requeued
        persistRows(rows)
        requeued
        }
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
        // A blank album or empty member list returns 0 before taking the lock or reading storage.
        if (albumId.isBlank() || members.isEmpty()) return 0
        mutationLock.withLock {
            val rows = loadRows()
            // Asset ids already present in the album in any state, plus those inserted in this
            // call, are skipped.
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
                if (localAssetId.isBlank()) continue
                if (localAssetId in existingAssetIds) continue
                // Unlike ensureSyncedRows, this also stamps the given visibility; the default
                // empty string leaves visibility unset for albumVisibility's purposes.
                rows += AlbumMembershipLocalRow(
                    albumId = albumId,
                    localAssetId = localAssetId,
                    fingerprintId = fingerprintId,
                    syncState = AlbumMembershipSyncState.Synced.raw,
                    visibilityRaw = visibilityRaw,
                    addedSequence = nextAdded,
                )
                nextAdded += 1L
                existingAssetIds += localAssetId
                inserted++
            }
            if (inserted > 0) persistRows(rows)
            // A non-local return from inside the inline withLock, so the inserted count becomes
            // the method's result.
            return inserted
        }
    }

    /**
     * Returns the first non-blank visibility among non-pending-remove rows in stored order, or
     * null when no such row has one.
     */
    suspend fun albumVisibility(albumId: String): String? {
        if (albumId.isBlank()) return null
        return rowsFor(albumId).asSequence()
            .filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }
            .map { it.visibilityRaw }
            .firstOrNull { it.isNotBlank() }
    }

    /**
     * A blank album or visibility returns an empty list without any change.
     */
    suspend fun setAlbumVisibility(albumId: String, visibility: String): List<String> {
        if (albumId.isBlank() || visibility.isBlank()) return emptyList()
        // The value is lowercased before storing, so mixed-case input is stored lowercase.
        val normalizedVisibility = visibility.lowercase()
        return mutationLock.withLock {
        val rows = loadRows()
        val touchedAssetIds = mutableListOf<String>()
        var changed = false
        rows.forEachIndexed { index, row ->
            if (row.albumId != albumId || row.parsedSyncState == AlbumMembershipSyncState.PendingRemove) return@forEachIndexed
            // Every non-pending-remove asset in the album is returned, including rows whose
            // visibility already matched and were not rewritten.
            touchedAssetIds += row.localAssetId
            if (row.visibilityRaw != normalizedVisibility) {
                rows[index] = row.copy(visibilityRaw = normalizedVisibility)
                changed = true
            }
        }
        if (changed) persistRows(rows)
        touchedAssetIds
        }
    }

    /**
     * Merges server membership lists into local rows and returns only the number of newly inserted
     * rows; updates to existing rows set changed but are not counted.
     */
    suspend fun reconcileMembershipRows(
        byAlbum: Map<String, List<AlbumMembershipReconcileRow>>,
        visibilityByAlbumId: Map<String, String> = emptyMap(),
        currentUserId: String? = null
    ): Int = mutationLock.withLock {
        // An empty map returns 0 from inside the lock before any load.
        if (byAlbum.isEmpty()) return 0
        val rows = loadRows()
        // Maps each album and asset pair to its list index. If stored rows repeat a pair, the
        // later index overwrites the earlier one, so only that row is updated.
        val indexByKey = HashMap<String, Int>(rows.size)
        rows.forEachIndexed { index, row ->
            indexByKey[membershipKey(row.albumId, row.localAssetId)] = index
        }
        // A blank or null user id becomes an empty string, used for uploadedBy on new rows.
        val fallbackUpdatedBy = currentUserId?.takeIf { it.isNotBlank() }.orEmpty()
        var added = 0
        var changed = false
        byAlbum.forEach { (albumId, membershipRows) ->
            if (albumId.isBlank()) return@forEach
            val visibility = visibilityByAlbumId[albumId].orEmpty()
            // Computed per album from the current rows, so rows inserted for an earlier album in
            // this pass do not affect another album's numbering.
            var nextSequence = nextAddedSequenceLocked(rows, albumId)
            membershipRows.forEach { row ->
                val localAssetId = row.localAssetId
                if (localAssetId.isBlank()) return@forEach
                val key = membershipKey(albumId, localAssetId)
                val index = indexByKey[key]
                if (index != null) {
                    val old = rows[index]
                    // Local pending removes are not overwritten by the server list; they keep
                    // their state until pushed.
                    if (old.parsedSyncState == AlbumMembershipSyncState.PendingRemove) return@forEach
                    // An existing uploader is kept; a blank one is filled from the fallback, and
                    // stays blank if the fallback is blank too.
                    val updatedBy = old.uploadedBy.ifBlank { fallbackUpdatedBy.ifBlank { old.uploadedBy } }
                    // Blank server fingerprints and a blank visibility keep the old values, so
                    // reconciling never erases them, but the state is always set to synced, which
                    // also settles pending adds.
                    val updated = old.copy(
                        fingerprintId = row.fingerprintId.ifBlank { old.fingerprintId },
                        syncState = AlbumMembershipSyncState.Synced.raw,
                        visibilityRaw = visibility.ifBlank { old.visibilityRaw },
                        uploadedBy = updatedBy
                    )
                    // Data class equality skips the write for rows already identical to the merged
                    // result.
                    if (updated != old) {
                        rows[index] = updated
                        changed = true
                    }
                } else {
                    rows += AlbumMembershipLocalRow(
                        albumId = albumId,
                        localAssetId = localAssetId,
                        fingerprintId = row.fingerprintId,
                        syncState = AlbumMembershipSyncState.Synced.raw,
                        visibilityRaw = visibility,
                        uploadedBy = fallbackUpdatedBy,
                        addedSequence = nextSequence
                    )
                    nextSequence += 1
                    added += 1
                    changed = true
                    // Registering the new index means a pair repeated later in the same batch
                    // takes the update branch instead of inserting a second row.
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
     * The NUL separator keeps pairs distinct: ("a","bc") and ("ab","c") would both concatenate to
     * abc without it.
     */
    private fun membershipKey(albumId: String, localAssetId: String): String = "$albumId\u0000$localAssetId"

    /**
     * Returns one above the album's highest addedSequence, or 1 for an album with no rows; every
     * caller invokes it while holding mutationLock on the list it is about to extend.
     */
    private fun nextAddedSequenceLocked(rows: List<AlbumMembershipLocalRow>, albumId: String): Long =
        rows.asSequence()
            .filter { it.albumId == albumId }
            .maxOfOrNull { it.addedSequence }
            ?.plus(1)
            ?: 1L
}
