/*
 * Tracks notification state for shared albums in its own Preferences DataStore. String-set keys
 * hold the armed family and group album ids and the notified family ids. JSON maps record, for
 * each album, the epoch-seconds time its content was first seen. Every public method ignores blank
 * ids. A family album that is already marked notified cannot be armed. Disarming also clears the
 * album's first-seen time, so a later arm starts a fresh timestamp. Remap moves all of an album's
 * entries to a new id inside one edit, so the five keys change together.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.albumShareNotifyDataStore by preferencesDataStore(name = "sysatra_album_share_notify")

@Singleton
class AlbumShareNotifyLocalStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private object Keys {
        val familyArmed = stringSetPreferencesKey("family_armed_v1")
        val familyNotified = stringSetPreferencesKey("family_notified_v1")
        /**
         * Unlike the sets, this is a single string holding a JSON object that maps album id to
         * epoch seconds.
         */
        val familyContentSeen = stringPreferencesKey("family_content_seen_v1")

        val groupArmed = stringSetPreferencesKey("group_armed_v1")
        val groupContentSeen = stringPreferencesKey("group_content_seen_v1")
    }

    suspend fun armFamily(albumId: String) {
        if (albumId.isBlank()) return
        // The notified check and the add run as separate DataStore operations.
        if (albumId in familyNotifiedIds()) return
        addToSet(Keys.familyArmed, albumId)
    }

    suspend fun disarmFamily(albumId: String) {
        if (albumId.isBlank()) return
        removeFromSet(Keys.familyArmed, albumId)
        clearContentSeen(Keys.familyContentSeen, albumId)
    }

    suspend fun markFamilyNotified(albumId: String) {
        if (albumId.isBlank()) return
        // Marking notified leaves the armed set unchanged; callers disarm separately.
        addToSet(Keys.familyNotified, albumId)
    }

    suspend fun familyArmedIds(): Set<String> = stringSet(Keys.familyArmed)

    suspend fun familyNotifiedIds(): Set<String> = stringSet(Keys.familyNotified)

    suspend fun familyContentSeenAtOrStart(albumId: String, nowEpochSeconds: Double): Double {
        return contentSeenAtOrStart(Keys.familyContentSeen, albumId, nowEpochSeconds)
    }

    suspend fun armGroup(albumId: String) {
        if (albumId.isBlank()) return
        // Group albums have no notified set, so arming is never refused.
        addToSet(Keys.groupArmed, albumId)
    }

    suspend fun disarmGroup(albumId: String) {
        if (albumId.isBlank()) return
        removeFromSet(Keys.groupArmed, albumId)
        clearContentSeen(Keys.groupContentSeen, albumId)
    }

    suspend fun groupArmedIds(): Set<String> = stringSet(Keys.groupArmed)

    suspend fun groupContentSeenAtOrStart(albumId: String, nowEpochSeconds: Double): Double {
        return contentSeenAtOrStart(Keys.groupContentSeen, albumId, nowEpochSeconds)
    }

    suspend fun remap(from: String, to: String) {
        // Blank ids or identical ids leave the store untouched.
        if (from.isBlank() || to.isBlank() || from == to) return
        context.albumShareNotifyDataStore.edit { prefs ->
            remapSet(prefs, Keys.familyArmed, from, to)
            remapSet(prefs, Keys.familyNotified, from, to)
            remapSet(prefs, Keys.groupArmed, from, to)
            remapContentSeen(prefs, Keys.familyContentSeen, from, to)
            remapContentSeen(prefs, Keys.groupContentSeen, from, to)
        }
    }

    private suspend fun addToSet(key: Preferences.Key<Set<String>>, albumId: String) {
        context.albumShareNotifyDataStore.edit { prefs ->
            val next = (prefs[key] ?: emptySet()).toMutableSet()
            // Works on a fresh mutable copy and writes back only when add actually changed the
            // set.
            if (next.add(albumId)) prefs[key] = next
        }
    }

    private suspend fun removeFromSet(key: Preferences.Key<Set<String>>, albumId: String) {
        context.albumShareNotifyDataStore.edit { prefs ->
            val next = (prefs[key] ?: emptySet()).toMutableSet()
            // An id that was never armed causes no write.
            if (next.remove(albumId)) prefs[key] = next
        }
    }

    private suspend fun stringSet(key: Preferences.Key<Set<String>>): Set<String> {
        return context.albumShareNotifyDataStore.data.first()[key] ?: emptySet()
    }

    // Returns the stored first-seen time for the album, recording nowEpochSeconds if none exists yet.
    private suspend fun contentSeenAtOrStart(
        key: Preferences.Key<String>,
        albumId: String,
        nowEpochSeconds: Double,
    ): Double {
        // This fast path reads without editing when a time is already stored.
        contentSeenMap(key)[albumId]?.let { return it }
        context.albumShareNotifyDataStore.edit { prefs ->
            val map = decodeContentSeen(prefs[key]).toMutableMap()
            // The check runs again inside the edit, so a time written between the read and the
            // edit is kept. For example, if 100.0 is already stored and now is 250.0, the result
            // is 100.0.
            if (!map.containsKey(albumId)) {
                map[albumId] = nowEpochSeconds
                prefs[key] = json.encodeToString(map)
            }
        }
        // The stored value is read back so the caller gets whatever was persisted. nowEpochSeconds
        // is used only if the album is still absent.
        return contentSeenMap(key)[albumId] ?: nowEpochSeconds
    }

    private suspend fun clearContentSeen(key: Preferences.Key<String>, albumId: String) {
        context.albumShareNotifyDataStore.edit { prefs ->
            val map = decodeContentSeen(prefs[key]).toMutableMap()
            // The map is rewritten only when the album actually had an entry.
            if (map.remove(albumId) != null) {
                prefs[key] = json.encodeToString(map)
            }
        }
    }

    private suspend fun contentSeenMap(key: Preferences.Key<String>): Map<String, Double> {
        return decodeContentSeen(context.albumShareNotifyDataStore.data.first()[key])
    }

    private fun decodeContentSeen(raw: String?): Map<String, Double> {
        // Null, empty or whitespace-only input gives an empty map, and so does undecodable JSON.
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching { json.decodeFromString<Map<String, Double>>(raw) }.getOrDefault(emptyMap())
    }

    private fun remapSet(prefs: MutablePreferences, key: Preferences.Key<Set<String>>, from: String, to: String) {
        val next = (prefs[key] ?: emptySet()).toMutableSet()
        // If from is absent, nothing changes. If to is already present, the set simply loses from.
        if (!next.remove(from)) return
        next.add(to)
        prefs[key] = next
    }

    // Moves the entry to the new id, keeping the earlier of the two timestamps.
    private fun remapContentSeen(prefs: MutablePreferences, key: Preferences.Key<String>, from: String, to: String) {
        val map = decodeContentSeen(prefs[key]).toMutableMap()
        // With no entry under from, storage is not rewritten.
        val value = map.remove(from) ?: return
        val existing = map[to]
        // The list always contains value, so minOrNull is non-null. For example, from=120.0 and an
        // existing to=90.0 keeps 90.0; if to was absent, it gets 120.0.
        map[to] = listOfNotNull(existing, value).minOrNull()!!
        prefs[key] = json.encodeToString(map)
    }
}
