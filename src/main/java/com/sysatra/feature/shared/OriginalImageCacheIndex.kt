/*
 * Maps image fingerprints to absolute file paths, stored as one JSON-encoded string map under a
 * single Preferences DataStore key. Every read decodes the whole map afresh. Writes take a mutex,
 * reload the map, change it and write the full map back, so concurrent remember and remove calls
 * on this instance don't overwrite each other's entries. Reads take no lock and see whatever was
 * last persisted.
 */
package com.sysatra.feature.shared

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
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private val Context.originalImageCacheIndexStore by preferencesDataStore(
    name = "sysatra_original_image_cache_index",
)

/**
 * Persists fingerprint → absolute file path for cached original images.
 */
@Singleton
class OriginalImageCacheIndex @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val mapKey = stringPreferencesKey("fingerprint_paths_v1")
    private val writeMutex = Mutex()

    suspend fun pathFor(fingerprintId: String): String? = loadMap()[fingerprintId]

    // The whole map is reloaded under the lock before merging, and an existing entry for the same
    // fingerprint is replaced.
    suspend fun remember(fingerprintId: String, absolutePath: String) = writeMutex.withLock {
        val merged = loadMap().toMutableMap()
        merged[fingerprintId] = absolutePath
        persistMap(merged)
    }

    suspend fun remove(fingerprintId: String) = writeMutex.withLock {
        val current = loadMap().toMutableMap()
        // An unknown fingerprint returns without writing anything.
        if (current.remove(fingerprintId) == null) return@withLock
        persistMap(current)
    }

    suspend fun allFingerprints(): Set<String> = loadMap().keys

    suspend fun cachedAmong(fingerprintIds: Collection<String>): Set<String> {
        if (fingerprintIds.isEmpty()) return emptySet()
        val map = loadMap()
        // Keeps the caller's order and drops duplicates: ["a","b","a"] with only "a" indexed gives
        // {"a"}.
        return fingerprintIds.filterTo(linkedSetOf()) { id -> map.containsKey(id) }
    }

    private suspend fun loadMap(): Map<String, String> {
        // An absent key yields an empty map without decoding.
        val raw = context.originalImageCacheIndexStore.data.first()[mapKey] ?: return emptyMap()
        // Unreadable stored data is treated as an empty index.
        return runCatching {
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
        }.getOrElse { emptyMap() }
    }

    private suspend fun persistMap(map: Map<String, String>) {
        context.originalImageCacheIndexStore.edit { prefs ->
            if (map.isEmpty()) {
                // When the map is empty the key is dropped rather than storing an empty JSON
                // object, so the next loadMap takes the absent-key path.
                prefs.remove(mapKey)
            } else {
                prefs[mapKey] = json.encodeToString(MapSerializer(String.serializer(), String.serializer()), map)
            }
        }
    }
}
