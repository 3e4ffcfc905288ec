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
import kotlinx.serialization.json.Json

@Singleton
class AlbumMembershipLocalStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Stored rows carrying fields this class lacks still decode, because unknown keys are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every row lives in one JSON string under this key, so renaming it leaves existing rows
     * unread.
     */
    private val rowsKey: Preferences.Key<String> = stringPreferencesKey("membership_rows_v1")

    private val mutationLock = Mutex()

    private suspend fun loadRows(): MutableList<AlbumMembershipLocalRow> {
        // An absent key or undecodable JSON both read as an empty list rather than throwing, so
        // callers never see a decode failure.
        val raw = context.albumSharedCacheDataStore.data.first()[rowsKey] ?: return mutableListOf()
        return runCatching {
            json.decodeFromString<List<AlbumMembershipLocalRow>>(raw).toMutableList()
        }.getOrElse { mutableListOf() }
    }

    private suspend fun persistRows(rows: List<AlbumMembershipLocalRow>) {
        context.albumSharedCacheDataStore.edit { mutable ->
            mutable[rowsKey] = json.encodeToString(rows)
        }
    }

    /** Removes all membership rows for [albumId]; delegates to [deleteAllMembership]. */
    suspend fun purgeOrphanContributorAlbum(albumId: String) {
        deleteAllMembership(albumId)
    }

    suspend fun deleteAllMembership(albumId: String) {
        val current = loadRows()
        val filtered = current.filterNot { it.albumId == albumId }
        // Nothing matched the album, so the write is skipped.
        if (filtered.size == current.size) return
        persistRows(filtered)
    }

    suspend fun clearAllFingerprintIds(): Int =
        mutationLock.withLock {
            var cleared = 0
            loadRows()
                .map { row ->
                    if (row.fingerprintId.isNotBlank() ||
                        row.shareImageSyncedAtMillis != null ||
                        row.shareVideoSyncedAtMillis != null ||
                        row.liveMotionSyncedAtMillis != null
                    ) {
                        // This counts only rows that had something to clear, and the count is
                        // returned. When it is zero, nothing is written.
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

    suspend fun pendingCount(albumId: String): Int = pendingRecords(albumId).size

    /**
     * Duplicate local asset ids collapse into one entry.
     */
    suspend fun pendingAddLocalIds(albumId: String): Set<String> =
        rowsFor(albumId)
            .filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
            .map { it.localAssetId }
            .toSet()

    suspend fun rowsFor(albumId: String): List<AlbumMembershipLocalRow> =
        loadRows().filter { it.albumId == albumId }

    suspend fun pendingRecords(albumId: String? = null): List<AlbumMembershipLocalRow> =
        loadRows()
            .filter {
                // Rows count as pending when they are waiting to be added or removed.
                it.parsedSyncState == AlbumMembershipSyncState.PendingAdd ||
                    it.parsedSyncState == AlbumMembershipSyncState.PendingRemove
            }
            .let { all -> if (albumId == null) all else all.filter { it.albumId == albumId } }

}
