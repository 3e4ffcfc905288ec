/*
 * Keeps, per album id, a set of media ids awaiting import, persisted as one JSON string in a
 * Preferences DataStore. Every public method decodes that string through loadMap into a map of
 * album id to id set. add and remove rewrite it inside a DataStore edit block, so each call's
 * read-modify-write is applied as one update. The query methods read only the first emitted
 * snapshot of the data.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.systemAlbumImportPendingStore by preferencesDataStore(
    name = "sysatra_system_album_import_pending",
)

@Singleton
class SystemAlbumImportPendingStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val json = Json { ignoreUnknownKeys = true }
    // The stored value is a JSON list of PendingAlbumEntry objects rather than a JSON object keyed
    // by album.
    private val pendingMapKey = stringPreferencesKey("pending_map_v1")

    suspend fun add(albumId: String, mediaIds: Collection<Long>) {
        // A blank album id or an empty id collection leaves the stored data untouched.
        if (albumId.isBlank() || mediaIds.isEmpty()) return
        context.systemAlbumImportPendingStore.edit { prefs ->
            val current = loadMap(prefs[pendingMapKey]).toMutableMap()
            val merged = current[albumId].orEmpty().toMutableSet()
            // This is a union, so adding 5 and 7 to a stored {7, 9} gives {5, 7, 9} and duplicates
            // collapse.
            merged += mediaIds
            current[albumId] = merged
            prefs[pendingMapKey] = json.encodeToString(toSerializable(current))
        }
    }

    suspend fun pendingAlbumIds(): List<String> {
        val prefs = context.systemAlbumImportPendingStore.data.first()
        return loadMap(prefs[pendingMapKey]).keys.toList()
    }

    suspend fun pendingMediaIds(albumId: String): List<Long> {
        val prefs = context.systemAlbumImportPendingStore.data.first()
        return loadMap(prefs[pendingMapKey])[albumId].orEmpty().toList()
    }

    suspend fun remove(albumId: String, mediaIds: Collection<Long>) {
        if (albumId.isBlank() || mediaIds.isEmpty()) return
        context.systemAlbumImportPendingStore.edit { prefs ->
            val current = loadMap(prefs[pendingMapKey]).toMutableMap()
            // If the album is absent, leaving the edit block early writes nothing back.
            val existing = current[albumId] ?: return@edit
            val remaining = existing.toMutableSet().apply {
                removeAll(mediaIds.toSet())
            }
            if (remaining.isEmpty()) {
                current.remove(albumId)
            } else {
                current[albumId] = remaining
            }
            if (current.isEmpty()) {
                // The key is removed rather than left holding an empty list.
                prefs.remove(pendingMapKey)
            } else {
                prefs[pendingMapKey] = json.encodeToString(toSerializable(current))
            }
        }
    }

    suspend fun hasAny(): Boolean {
        val prefs = context.systemAlbumImportPendingStore.data.first()
        return loadMap(prefs[pendingMapKey]).isNotEmpty()
    }

    // Unreadable or corrupt stored data is treated as an empty map.
    private fun loadMap(raw: String?): Map<String, Set<Long>> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Any decode failure yields an empty map, so the next add overwrites the unreadable value.
        return runCatching {
            json.decodeFromString<List<PendingAlbumEntry>>(raw)
                .associate { entry -> entry.albumId to entry.mediaIds.toSet() }
        }.getOrDefault(emptyMap())
    }

    private fun toSerializable(map: Map<String, Set<Long>>): List<PendingAlbumEntry> =
        map.entries.map { PendingAlbumEntry(it.key, it.value.sorted()) }

    @Serializable
    private data class PendingAlbumEntry(
        val albumId: String,
        val mediaIds: List<Long>
    )
}
