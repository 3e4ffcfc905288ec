/*
 * Implements ManualAlbumEnrollContinuationStore by keeping, per user, a map from album id to a set
 * of paths as one JSON string in the manual album enroll DataStore. save encodes the map and load
 * decodes it. Saving an empty map removes the entry, so a later load returns an empty map.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DataStoreManualAlbumEnrollContinuationStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : ManualAlbumEnrollContinuationStore {

    override suspend fun load(userId: String): Map<String, Set<String>> {
        val raw = context.manualAlbumEnrollDataStore.data.first()[key(userId)] ?: return emptyMap()
        return decode(raw)
    }

    override suspend fun save(userId: String, value: Map<String, Set<String>>) {
        context.manualAlbumEnrollDataStore.edit { prefs ->
            if (value.isEmpty()) {
                prefs.remove(key(userId))
            } else {
                prefs[key(userId)] = encode(value)
            }
        }
    }

    /**
     * The key is the prefix followed by the raw user id, giving one entry per user.
     */
    private fun key(userId: String) = stringPreferencesKey(PENDING_PREFIX + userId)

    /**
     * Paths are sorted so the same set always encodes to the same string; for example {b, a} is
     * stored as ["a","b"].
     */
    private fun encode(value: Map<String, Set<String>>): String {
        val root = JSONObject()
        value.forEach { (albumId, paths) ->
            root.put(albumId, JSONArray(paths.sorted()))
        }
        return root.toString()
    }

    /**
     * Decoding drops album keys whose value is not an array, drops empty path strings, and drops
     * albums left with no paths, so {"x":[""]} decodes to an empty map.
     */
    private fun decode(raw: String): Map<String, Set<String>> {
        val root = JSONObject(raw)
        return buildMap {
            root.keys().forEach { albumId ->
                val array = root.optJSONArray(albumId) ?: return@forEach
                val paths = buildSet {
                    for (i in 0 until array.length()) {
                        val path = array.optString(i)
                        if (path.isNotEmpty()) add(path)
                    }
                }
                if (paths.isNotEmpty()) put(albumId, paths)
            }
        }
    }

    private companion object {
        private const val PENDING_PREFIX = "pending_"
    }
}
