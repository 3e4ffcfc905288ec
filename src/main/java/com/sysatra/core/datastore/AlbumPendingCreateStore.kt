/*
 * Keeps album drafts made before the cloud knows them in a Preferences DataStore, as one JSON list
 * per bucket key built from a family id. Reads decode a bucket and treat parse failures as an
 * empty list. Writes go through insert, which prepends and replaces any entry with the same id, or
 * through save, which rewrites a whole bucket and drops the key once the bucket is empty. Several
 * lookups check the named bucket first and then scan every key with allPendingCreates, so a draft
 * filed under another id is still found. The localOnly flag holds a draft back from flushing until
 * sharing or conversion clears it.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Every read and edit in this class goes through this one preferences file.
 */
internal val Context.albumPendingCreateDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_album_pending_create",
)

@Singleton
class AlbumPendingCreateStore
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) {
        // albumType and localOnly have defaults, so stored JSON that lacks them still decodes.
        @Serializable
        data class Entry(
            val localAlbumId: String,
            val familyId: String,
            val title: String,
            val visibility: String,
            val createdAtEpochMillis: Long,
            val albumType: String = "user",
            val localOnly: Boolean = false,
        )

        // With ignoreUnknownKeys, stored JSON that has extra fields still decodes; otherwise the
        // whole bucket would fail to parse and read as empty.
        private val json = Json { ignoreUnknownKeys = true }

        // One key per bucket; e.g. familyId "f1" maps to pending_create_v1_f1, and
        // pendingCreatesForDisplay may pass a user id here instead.
        private fun key(familyId: String) = stringPreferencesKey("pending_create_v1_$familyId")

        suspend fun pendingCreates(familyId: String): List<Entry> {
            // first() takes a single snapshot of the file; a missing key means the bucket has no
            // drafts.
            val raw = context.albumPendingCreateDataStore.data.first()[key(familyId)] ?: return emptyList()
            // Corrupt JSON gives an empty list instead of throwing, so callers cannot tell it
            // apart from an empty bucket.
            return runCatching { json.decodeFromString<List<Entry>>(raw) }.getOrElse { emptyList() }
        }

        /**
         * Pending creates to display.
         * When familyId is known, only that family's drafts; otherwise all drafts,
         * falling back to the resolved scope's bucket when there are none.
         */
        suspend fun pendingCreatesForDisplay(
            familyId: String?,
            userId: String?,
        ): List<Entry> {
            // In the else branch familyId is null or blank, so this resolves to userId when userId
            // is non-blank.
            val scopedUserId = AlbumPendingCreateScope.resolve(familyId, userId)
            return if (!familyId.isNullOrBlank()) {
                pendingCreates(familyId)
            } else {
                // Without a family id, drafts from every bucket are shown; e.g. buckets f1 and f2
                // with one draft each give two entries.
                allPendingCreates().takeIf { it.isNotEmpty() }
                    ?: if (scopedUserId.isNullOrBlank()) {
                        emptyList()
                    } else {
                        pendingCreates(scopedUserId)
                    }
            }
        }

        /** All local create drafts across families. */
        suspend fun allPendingCreates(): List<Entry> {
            val preferences = context.albumPendingCreateDataStore.data.first()
            val entries = mutableListOf<Entry>()
            // Every stored value is visited whatever its key, so any string in this file is
            // decoded as a draft list, and non-string values add nothing.
            for (rawValue in preferences.asMap().values) {
                val raw = rawValue as? String
                entries +=
                    if (raw == null) {
                        emptyList()
                    } else {
                        // A bucket that fails to parse adds nothing but does not stop the other
                        // buckets from being read.
                        runCatching { json.decodeFromString<List<Entry>>(raw) }.getOrElse { emptyList() }
                    }
            }
            // distinctBy keeps the first entry seen for each localAlbumId, so a draft present in
            // two buckets appears once.
            return entries
                .distinctBy { it.localAlbumId }
        }

        /** Drafts that can be flushed to the cloud. */
        suspend fun flushableCreates(familyId: String): List<Entry> = pendingCreates(familyId).filterNot { it.localOnly }

        suspend fun insert(entry: Entry) {
            // The read and the write happen in one edit transaction, so concurrent edits to this
            // file cannot slip between them.
            context.albumPendingCreateDataStore.edit { prefs ->
                val raw = prefs[key(entry.familyId)]
                val list =
                    (
                        raw?.let { runCatching { json.decodeFromString<List<Entry>>(it) }.getOrNull() }
                            ?: emptyList()
                    ).toMutableList()
                // Removing the same id first keeps ids unique within this bucket, and adding at
                // index 0 keeps the bucket newest-first by insertion.
                list.removeAll { it.localAlbumId == entry.localAlbumId }
                list.add(0, entry)
                prefs[key(entry.familyId)] = json.encodeToString(list)
            }
        }

        // Removes the draft from the named bucket first, then from any other bucket where the
        // all-bucket scan still finds it.
        suspend fun remove(
            localAlbumId: String,
            familyId: String,
        ) {
            removeFromBucket(localAlbumId, familyId)
            // The scan runs after the first removal, so only buckets other than familyId can still
            // match here.
            allPendingCreates()
                .filter { it.localAlbumId == localAlbumId }
                .forEach {
                    if (it.familyId != familyId) {
                        removeFromBucket(localAlbumId, it.familyId)
                    }
                }
        }

        private suspend fun removeFromBucket(
            localAlbumId: String,
            familyId: String,
        ) {
            // The read and the save run as separate transactions, unlike insert; an empty result
            // deletes the key.
            val list = pendingCreates(familyId).filterNot { it.localAlbumId == localAlbumId }
            save(list, familyId)
        }

        /** Sharing with others clears the local-only flag. */
        suspend fun updateVisibility(
            localAlbumId: String,
            familyId: String,
            visibility: String,
        ) {
            // Only the named bucket is searched, and an unknown id returns without writing.
            val list = pendingCreates(familyId).toMutableList()
            val idx = list.indexOfFirst { it.localAlbumId == localAlbumId }
            if (idx < 0) return
            val entry = list[idx]
            // A visibility that isSharedWithOthers accepts forces localOnly to false; any other
            // visibility keeps the current flag, so this method never sets it back to true.
            val localOnly =
                if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) {
                    false
                } else {
                    entry.localOnly
                }
            list[idx] = entry.copy(visibility = visibility, localOnly = localOnly)
            save(list, familyId)
        }

        suspend fun updateTitle(
            localAlbumId: String,
            familyId: String,
            title: String,
        ) {
            // Only the named bucket is searched, and an absent id leaves storage untouched.
            val list = pendingCreates(familyId).toMutableList()
            val idx = list.indexOfFirst { it.localAlbumId == localAlbumId }
            if (idx < 0) return
            list[idx] = list[idx].copy(title = title)
            save(list, familyId)
        }

        // The named bucket is checked first, and `||` skips the full scan when it already matches.
        suspend fun isPendingCreate(
            albumId: String,
            familyId: String,
        ): Boolean =
            pendingCreates(familyId).any { it.localAlbumId == albumId } ||
                allPendingCreates().any { it.localAlbumId == albumId }

        // True when a found copy of the draft has localOnly set, searching the named bucket first
        // and then all buckets.
        suspend fun isLocalOnly(
            albumId: String,
            familyId: String,
        ): Boolean =
            pendingCreates(familyId).any { it.localAlbumId == albumId && it.localOnly } ||
                allPendingCreates().any { it.localAlbumId == albumId && it.localOnly }

        // Returns without writing when no entry is local-only; otherwise it clears the flag on
        // every entry in this bucket and rewrites the bucket in the same order.
        suspend fun convertLocalOnlyToFlushable(familyId: String) {
            val list = pendingCreates(familyId)
            if (list.none { it.localOnly }) return
            save(
                list.map { if (it.localOnly) it.copy(localOnly = false) else it },
                familyId,
            )
        }

        // Unlike the is* lookups, this checks only the named bucket, so a draft stored under
        // another key reports Ready.
        suspend fun sharingCloudEntityState(
            albumId: String,
            familyId: String,
        ): SharingCloudEntityState {
            val entry =
                pendingCreates(familyId).firstOrNull { it.localAlbumId == albumId }
                    ?: return SharingCloudEntityState.Ready
            return when {
                entry.localOnly -> SharingCloudEntityState.LocalOnly
                else -> SharingCloudEntityState.PendingCreate
            }
        }

        /** Marks a local-only draft as flushable. */
        suspend fun promoteForSharing(
            localAlbumId: String,
            familyId: String,
        ) {
            // Writes only when the draft exists and is still local-only, so a second call does
            // nothing.
            val list = pendingCreates(familyId).toMutableList()
            val idx = list.indexOfFirst { it.localAlbumId == localAlbumId }
            if (idx < 0) return
            val entry = list[idx]
            if (!entry.localOnly) return
            list[idx] = entry.copy(localOnly = false)
            save(list, familyId)
        }

        // The draft is shown as an album of the user's own with zero in each count field.
        suspend fun asAlbumDto(entry: Entry): AlbumDto =
            AlbumDto(
                entry.localAlbumId,
                entry.familyId,
                entry.title,
                entry.albumType,
                entry.visibility,
                "none",
                0,
                0,
                0,
                isOwnedByMe = true,
                createdAt = "",
                updatedAt = "",
            )

        // The random UUID makes a clash with an existing id, which insert would replace, very
        // unlikely; the creation time is the current wall clock.
        suspend fun createOfflineDraft(
            familyId: String,
            title: String,
            visibility: String,
            albumType: String = "user",
            localOnly: Boolean = false,
        ): Entry {
            val entry =
                Entry(
                    localAlbumId = UUID.randomUUID().toString(),
                    familyId = familyId,
                    title = title,
                    visibility = visibility,
                    createdAtEpochMillis = System.currentTimeMillis(),
                    albumType = albumType,
                    localOnly = localOnly,
                )
            // The stored entry is returned, so the caller gets the generated localAlbumId.
            insert(entry)
            return entry
        }

        // Overwrites the whole bucket with list; an empty list removes the key, so empty buckets
        // do not linger.
        private suspend fun save(
            list: List<Entry>,
            familyId: String,
        ) {
            context.albumPendingCreateDataStore.edit {
                if (list.isEmpty()) {
                    it.remove(key(familyId))
                } else {
                    it[key(familyId)] = json.encodeToString(list)
                }
            }
        }

    // Result of sharingCloudEntityState: Ready when the bucket has no such draft, LocalOnly when
    // the draft has localOnly set, and PendingCreate otherwise.
    enum class SharingCloudEntityState {
        LocalOnly,
        PendingCreate,
        Ready,
    }
}
