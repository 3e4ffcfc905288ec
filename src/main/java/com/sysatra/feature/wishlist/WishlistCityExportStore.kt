/*
 * Keeps each wishlist city's cover choice and export photo list in one private preferences file,
 * as two JSON objects each saved as a string under its own key. Setters and clearers look up the
 * entry key with wishlistExportStorageKey and do nothing when it returns null. Each change reads
 * the whole object, edits one entry and writes the whole object back. Readers keep only entries
 * whose key starts with the trimmed wishlist id plus "|", and return them keyed by the rest of
 * that key.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.feature.wishlist.domain.wishlistExportNormalizeIds
import com.sysatra.feature.wishlist.domain.wishlistExportStorageKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store for each wishlist city's personal cover choice and selected
 * export photos, kept as JSON in shared preferences.
 */
@Singleton
class WishlistCityExportStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun covers(wishlistId: String): Map<String, String> =
        readStrings(COVERS, wishlistId)

    fun exports(wishlistId: String): Map<String, List<String>> =
        readLists(EXPORTS, wishlistId)

    fun setCover(wishlistId: String, poiId: String, assetId: String) {
        val key = wishlistExportStorageKey(wishlistId, poiId) ?: return
        val value = assetId.trim()
        // A blank asset id is ignored, not stored, so this cannot clear a cover; clearCover
        // removes it instead.
        if (value.isEmpty()) return
        val saved = readObject(COVERS).apply { put(key, value) }
        write(COVERS, saved)
    }

    fun setExports(wishlistId: String, poiId: String, assetIds: List<String>) {
        val key = wishlistExportStorageKey(wishlistId, poiId) ?: return
        val saved = readObject(EXPORTS).apply {
            // Replaces the city's whole list. An empty list is still stored as an empty array,
            // unlike clearExports, which removes the entry.
            put(key, JSONArray(wishlistExportNormalizeIds(assetIds)))
        }
        write(EXPORTS, saved)
    }

    fun clearCover(wishlistId: String, poiId: String) {
        removeKey(COVERS, wishlistId, poiId)
    }

    fun clearExports(wishlistId: String, poiId: String) {
        removeKey(EXPORTS, wishlistId, poiId)
    }

    /**
     * Removes both the cover choice and the export selection of a city.
     */
    fun clearCity(wishlistId: String, poiId: String) {
        clearCover(wishlistId, poiId)
        clearExports(wishlistId, poiId)
    }

    private fun removeKey(name: String, wishlistId: String, poiId: String) {
        val key = wishlistExportStorageKey(wishlistId, poiId) ?: return
        val saved = readObject(name)
        // Writes only when the entry exists, so clearing an absent entry leaves preferences
        // untouched.
        if (saved.has(key)) {
            saved.remove(key)
            write(name, saved)
        }
    }

    private fun readStrings(name: String, wishlistId: String): Map<String, String> {
        val prefix = prefix(wishlistId) ?: return emptyMap()
        val saved = readObject(name)
        return buildMap {
            val keys = saved.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Example: wishlist id " w1 " gives prefix "w1|", so key "w1|p9" holding " a7 "
                // comes back as "p9" to "a7". Blank values are skipped.
                if (!key.startsWith(prefix)) continue
                val value = saved.optString(key).trim()
                if (value.isNotEmpty()) put(key.removePrefix(prefix), value)
            }
        }
    }

    private fun readLists(name: String, wishlistId: String): Map<String, List<String>> {
        val prefix = prefix(wishlistId) ?: return emptyMap()
        val saved = readObject(name)
        return buildMap {
            val keys = saved.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!key.startsWith(prefix)) continue
                // Values that are not arrays are skipped. Blank items are dropped, so an array of
                // only blanks still yields its city with an empty list.
                val array = saved.optJSONArray(key) ?: continue
                val poiId = key.removePrefix(prefix)
                val ids = List(array.length()) { index -> array.optString(index) }
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                put(poiId, ids)
            }
        }
    }

    private fun prefix(wishlistId: String): String? {
        val id = wishlistId.trim()
        // A blank wishlist id gives null, and both readers then return an empty map.
        return if (id.isEmpty()) null else "$id|"
    }

    private fun readObject(name: String): JSONObject =
        runCatching { JSONObject(prefs.getString(name, null).orEmpty()) }
            .getOrDefault(JSONObject())

    private fun write(name: String, value: JSONObject) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(name, value.toString()).apply()
    }

    private companion object {
        const val PREFS = "wishlist.cityExport"
        const val COVERS = "wishlist.cityCoverChoice.v1"
        const val EXPORTS = "wishlist.cityExportPhotos.v1"
    }
}
