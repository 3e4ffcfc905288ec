package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

private val Context.personUnseenDataStore by preferencesDataStore(
    name = "sysatra_people_unseen",
)

/**
 * Stores, per lowercased display name, the time in millis when the user last saw that person.
 * Entries are persisted as a single "name:millis|name:millis" string.
 */
@Singleton
class PersonUnseenStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    internal val storageKey = stringPreferencesKey("last_seen_by_name_v1")

    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    private suspend fun loadLastSeen(): MutableMap<String, Long> {
        val prefs = context.personUnseenDataStore.data.first()
        return prefs[storageKey]?.split("|")?.mapNotNull { entry ->
            val parts = entry.split(":", limit = 2)
            if (parts.size != 2) return@mapNotNull null
            val value = parts[1].toLongOrNull() ?: return@mapNotNull null
            parts[0].lowercase() to value
        }?.toMap()?.toMutableMap() ?: mutableMapOf()
    }

    private suspend fun persist(map: Map<String, Long>) {
        val encoded = map.entries.joinToString("|") { "${it.key}:${it.value}" }
        context.personUnseenDataStore.edit { prefs ->
            if (encoded.isEmpty()) prefs.remove(storageKey)
            else prefs[storageKey] = encoded
        }
        _revision.update { it + 1 }
    }

    suspend fun lastSeenMillis(displayName: String): Long? {
        return loadLastSeen()[displayName.lowercase()]
    }

    suspend fun markSeen(displayName: String, atMillis: Long = System.currentTimeMillis()) {
        val map = loadLastSeen()
        map[displayName.lowercase()] = atMillis
        persist(map)
    }

    suspend fun markAllSeen(names: List<String>, atMillis: Long = System.currentTimeMillis()) {
        if (names.isEmpty()) return
        val map = loadLastSeen()
        names.forEach { map[it.lowercase()] = atMillis }
        persist(map)
    }

    suspend fun ensureBaselines(names: Iterable<String>, atMillis: Long = System.currentTimeMillis()) {
        val map = loadLastSeen()
        if (!PersonUnseenLastSeenMap.ensureBaselines(map, names, atMillis)) return
        persist(map)
    }

    suspend fun renameLastSeen(from: String, to: String) {
        val map = loadLastSeen()
        if (!PersonUnseenLastSeenMap.rename(map, from, to)) return
        persist(map)
    }

    suspend fun clearAll() {
        persist(emptyMap())
    }
}
