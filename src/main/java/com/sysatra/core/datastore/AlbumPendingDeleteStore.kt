/*
 * Keeps, for each family, a JSON-encoded list of album ids that are pending deletion, stored under
 * one string key per family in a Preferences DataStore. Reads decode the stored list and fall back
 * to an empty list when the key is missing or its value is not a valid JSON list of strings.
 * Insert and remove both do a read-modify-write under a single mutex so their updates do not
 * interleave. Saving an empty list deletes the family's key.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.albumPendingDeleteDataStore by preferencesDataStore(name = "sysatra_album_pending_delete")

@Singleton
class AlbumPendingDeleteStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true }
    // Only insert and remove take this lock; the read methods go straight to the DataStore.
    private val mutex = Mutex()

    private fun key(familyId: String) =
        stringPreferencesKey("pending_delete_v1_$familyId")

    suspend fun pendingDeletes(familyId: String): List<String> {
        // A family with no key yet has no pending deletes.
        val raw = context.albumPendingDeleteDataStore.data.first()[key(familyId)] ?: return emptyList()
        // A corrupt stored value reads as empty instead of throwing.
        return runCatching { json.decodeFromString<List<String>>(raw) }.getOrDefault(emptyList())
    }

    suspend fun pendingDeleteIds(familyId: String): Set<String> =
        pendingDeletes(familyId).toSet()

    /** 所有家庭下的 pending delete id。 */
    suspend fun allPendingDeleteIds(): Set<String> {
        val prefs = context.albumPendingDeleteDataStore.data.first()
        val merged = mutableListOf<String>()
        // Walks every entry in this DataStore, not just keys with the pending-delete prefix.
        // Non-string values are skipped, and a string that is not a JSON list adds nothing.
        for (value in prefs.asMap().values) {
            val raw = value as? String ?: continue
            merged += runCatching { json.decodeFromString<List<String>>(raw) }.getOrDefault(emptyList())
        }
        return merged.toSet()
    }

    suspend fun insert(albumId: String, familyId: String) {
        mutex.withLock {
            val current = pendingDeletes(familyId).toMutableList()
            // A duplicate insert returns without writing. Because withLock is inline, this return
            // also releases the lock.
            if (albumId in current) return
            current += albumId
            save(current, familyId)
        }
    }

    suspend fun remove(albumId: String, familyId: String) {
        mutex.withLock {
            // Removing an id that is absent rewrites the same list. Removing the last id clears
            // the key through save.
            save(pendingDeletes(familyId).filterNot { it == albumId }, familyId)
        }
    }

    suspend fun isPendingDelete(albumId: String, familyId: String): Boolean =
        albumId in pendingDeleteIds(familyId)

    private suspend fun save(albumIds: List<String>, familyId: String) {
        context.albumPendingDeleteDataStore.edit { prefs ->
            if (albumIds.isEmpty()) {
                prefs.remove(key(familyId))
            } else {
                prefs[key(familyId)] = json.encodeToString(albumIds)
            }
        }
    }
}
