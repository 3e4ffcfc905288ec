package com.sysatra.feature.shared

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Per-album set of fingerprintIds the user has already handled in that event album's
 * auto-collect flow, remembered locally so the same photo is not offered again.
 *
 * One SharedPreferences file, one StringSet key per album.
 */
@Singleton
class EventAlbumAutoCollectIgnoreStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    /** Every fingerprintId this album has marked as handled. A missing key and an empty set
     * both yield an empty set. */
    fun fingerprintIds(albumId: String): Set<String> {
        if (albumId.isBlank()) return emptySet()
        // The set returned here must not be modified by callers, because it can be the
        // preferences' own instance.
        return prefs.getStringSet(key(albumId), emptySet()) ?: emptySet()
    }

    /** Merge the non-blank [fingerprintIds] into this album's remembered set (preserving
     * everything already there) and save it asynchronously. No-op for a blank [albumId] or an
     * empty collection of ids. */
    fun mark(albumId: String, fingerprintIds: Collection<String>) {
        if (albumId.isBlank() || fingerprintIds.isEmpty()) return
        // Copying into a new mutable set keeps the set returned by getStringSet unmodified.
        val merged = fingerprintIds(albumId).toMutableSet()
        // If every id is blank, the existing set is simply written back unchanged.
        merged.addAll(fingerprintIds.filter { it.isNotBlank() })
        prefs.edit().putStringSet(key(albumId), merged).apply()
    }

    /**
     * A blank album id or blank fingerprint is never reported as contained.
     */
    fun contains(albumId: String, fingerprintId: String): Boolean {
        if (albumId.isBlank() || fingerprintId.isBlank()) return false
        return fingerprintId in fingerprintIds(albumId)
    }

    /** Move every remembered fingerprintId from [fromOldAlbumId] to [toNewAlbumId] and delete the
     * old key. No-op when both ids are the same. */
    fun remap(fromOldAlbumId: String, toNewAlbumId: String) {
        // Without this guard, equal ids would remove the key and then rewrite the same set.
        if (fromOldAlbumId == toNewAlbumId) return
        val existing = fingerprintIds(fromOldAlbumId)
        // apply() updates the in-memory preferences at once, so the read inside mark already sees
        // the old key removed.
        prefs.edit()
            .remove(key(fromOldAlbumId))
            .apply()
        mark(toNewAlbumId, existing)
    }

    /** Forget everything remembered for [albumId]. */
    fun clear(albumId: String) {
        if (albumId.isBlank()) return
        prefs.edit().remove(key(albumId)).apply()
    }

    /**
     * Keys have the form "<prefix>.<albumId>", one StringSet per album.
     */
    private fun key(albumId: String): String = "$KEY_PREFIX.$albumId"

    companion object {
        private const val PREFS_NAME = "sysatra_event_album_auto_collect_ignore"
        private const val KEY_PREFIX = "eventAlbumAutoCollectIgnoredFingerprints.v1"
    }
}
