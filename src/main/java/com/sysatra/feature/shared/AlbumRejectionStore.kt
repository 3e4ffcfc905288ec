/*
 * Keeps one string set of ids per album in private shared preferences, under a versioned key built
 * from the album id. mark merges ids into that set, remap moves a set between albums, and clear
 * drops it. Writes use apply, so they commit in the background but later reads in the same process
 * see them.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persists rejected fingerprint ids for a given album in local shared preferences.
 *
 * Keyed by album id so multiple albums can be tracked independently.
 */
@Singleton
class AlbumRejectionStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun mark(albumId: String, fingerprintIds: Collection<String>) {
        if (albumId.isBlank() || fingerprintIds.isEmpty()) return
        // Copies into a new set because the set returned by getStringSet must not be modified in
        // place; blank incoming ids are dropped and stored ones are kept.
        val merged = fingerprintIds(albumId).toMutableSet()
        merged.addAll(fingerprintIds.filter { it.isNotBlank() })
        prefs.edit().putStringSet(key(albumId), merged).apply()
    }

    fun fingerprintIds(albumId: String): Set<String> {
        if (albumId.isBlank()) return emptySet()
        return prefs.getStringSet(key(albumId), emptySet()).orEmpty()
    }

    fun contains(albumId: String, fingerprintId: String): Boolean {
        if (albumId.isBlank() || fingerprintId.isBlank()) return false
        return fingerprintIds(albumId).contains(fingerprintId)
    }

    fun clear(albumId: String) {
        if (albumId.isBlank()) return
        prefs.edit().remove(key(albumId)).apply()
    }

    /**
     * Removes the old key, then merges into the new album's set, so ids already stored there
     * survive.
     */
    fun remap(fromOldAlbumId: String, toNewAlbumId: String) {
        if (fromOldAlbumId == toNewAlbumId) return
        val existing = fingerprintIds(fromOldAlbumId)
        prefs.edit().remove(key(fromOldAlbumId)).apply()
        mark(toNewAlbumId, existing)
    }

    private fun key(albumId: String) = "$KEY_PREFIX.$albumId"

    companion object {
        private const val PREFS_NAME = "sysatra_album_rejection"
        private const val KEY_PREFIX = "albumRejection.v1"
    }
}
