/*
 * Caches one detail snapshot per album as a JSON string in a preferences DataStore, with a
 * separate boolean stale flag, both keyed by album id. Saving builds a new snapshot from an album
 * DTO. Fields the DTO leaves null, and the stored upload fingerprints, are carried over from any
 * snapshot already stored. Reads return null when data is missing or cannot be decoded. Migrating
 * rewrites a snapshot under a new id and drops the old keys.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.AlbumDetailDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.tracksSharedUnseen
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

@Singleton
class AlbumDetailSnapshotStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * ignoreUnknownKeys lets stored JSON with fields unknown to AlbumDetailSnapshot still decode
     * instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun key(albumId: String): Preferences.Key<String> = stringPreferencesKey("detail_snapshot_$albumId")
    private fun staleKey(albumId: String): Preferences.Key<Boolean> = booleanPreferencesKey("detail_snapshot_stale_$albumId")

    suspend fun isStale(albumId: String): Boolean {
        // A blank id always reads as not stale, and markStale and clearStale skip it. A missing
        // flag is null, so the comparison yields false.
        if (albumId.isBlank()) return false
        return context.albumSharedCacheDataStore.data.first()[staleKey(albumId)] == true
    }

    suspend fun markStale(albumId: String) {
        if (albumId.isBlank()) return
        context.albumSharedCacheDataStore.edit { it[staleKey(albumId)] = true }
    }

    suspend fun clearStale(albumId: String) {
        if (albumId.isBlank()) return
        context.albumSharedCacheDataStore.edit { it.remove(staleKey(albumId)) }
    }

    suspend fun save(album: AlbumDto) {
        if (album.id.isBlank()) return
        context.albumSharedCacheDataStore.edit { prefs ->
            val existing = prefs[key(album.id)]
                ?.let {
                    // A stored value that fails to decode is treated as absent, so the save still
                    // succeeds, just without carried-over values.
                    runCatching { json.decodeFromString(AlbumDetailSnapshot.serializer(), it) }.getOrNull()
                }
            // A non-null incoming value wins; otherwise the stored one is kept. For example, if
            // the album has no policies but the stored snapshot had includeVideo = true, the new
            // snapshot keeps true. A blank owner name counts as missing. Fingerprints come only
            // from the stored snapshot, and savedAtEpochMillis is refreshed on every save.
            val snapshot = AlbumDetailSnapshot(
                albumId = album.id,
                title = album.title,
                type = album.type,
                visibility = album.visibility,
                photoCount = album.photoCount,
                createdByCurrentUser = album.isOwnedByMe == true,
                canContribute = album.canContribute,
                myRole = album.myRole,
                savedAtEpochMillis = System.currentTimeMillis(),
                hasSharingAudience = album.tracksSharedUnseen(),
                sharedWithFamily = album.audienceSummary?.sharedWithFamily == true,
                ownUploadFingerprints = existing?.ownUploadFingerprints ?: emptyMap(),
                includeVideo = album.policies?.upload?.includeVideo ?: existing?.includeVideo,
                includeLiveMotion = album.policies?.upload?.includeLiveMotion ?: existing?.includeLiveMotion,
                originalMode = album.policies?.original?.mode ?: existing?.originalMode,
                ownerDisplayName = album.ownerDisplayName?.ifBlank { null } ?: existing?.ownerDisplayName,
                audienceSummary = album.audienceSummary ?: existing?.audienceSummary,
                showContributorNames = album.policies?.privacy?.showContributorNames ?: existing?.showContributorNames,
            )
            prefs[key(album.id)] = json.encodeToString(AlbumDetailSnapshot.serializer(), snapshot)
        }
    }

    suspend fun saveOwnUploadFingerprints(albumId: String, fingerprints: Map<String, String>) {
        if (albumId.isBlank()) return
        context.albumSharedCacheDataStore.edit { prefs ->
            val existing = prefs[key(albumId)]?.let {
                runCatching { json.decodeFromString(AlbumDetailSnapshot.serializer(), it) }.getOrNull()
            } ?: return@edit
            prefs[key(albumId)] = json.encodeToString(
                AlbumDetailSnapshot.serializer(),
                existing.copy(ownUploadFingerprints = fingerprints),
            )
        }
    }

    /**
     * Converts and delegates, so the same merge rules apply to detail DTOs.
     */
    suspend fun save(detail: AlbumDetailDto) = save(detail.toAlbumDto())

    suspend fun load(albumId: String): AlbumDetailSnapshot? {
        val raw = context.albumSharedCacheDataStore.data.first()[key(albumId)] ?: return null
        return runCatching {
            json.decodeFromString(AlbumDetailSnapshot.serializer(), raw)
        }.getOrNull()
    }

    suspend fun lastTitle(albumId: String): String? =
        load(albumId)?.title

    /**
     * Removes the snapshot and the stale flag in one edit, so both disappear together.
     */
    suspend fun remove(albumId: String) {
        context.albumSharedCacheDataStore.edit { prefs ->
            prefs.remove(key(albumId))
            prefs.remove(staleKey(albumId))
        }
    }

    suspend fun migrate(from: String, to: String) {
        // Without this guard, writing key(to) and then removing key(from) would delete the entry
        // just written.
        if (from == to) return
        val snapshot = load(from) ?: return
        context.albumSharedCacheDataStore.edit { prefs ->
            prefs[key(to)] = json.encodeToString(
                AlbumDetailSnapshot.serializer(),
                snapshot.copy(albumId = to),
            )
            prefs.remove(key(from))
            // The stale flag is dropped rather than moved, so the new id reads as not stale unless
            // it already had its own flag.
            prefs.remove(staleKey(from))
        }
    }
}
