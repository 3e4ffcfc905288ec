/*
 * Keeps four per-album lists of local ids (pending, presented, seen and drain-pending) in one
 * private SharedPreferences file. Each list sits under a key made of a versioned prefix, a dot and
 * the album id. Save methods join the ids with newlines and write with apply, and load methods
 * split them back. The loadAll variants rebuild an album-to-list map by scanning every key for one
 * prefix. Every public method except remap ignores a blank album id.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class EventAlbumAutoCollectPreviewStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * The preferences file is opened on first access, so constructing the singleton does not touch
     * storage.
     */
    private val prefs by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun savePending(albumId: String, localIds: List<String>) {
        if (albumId.isBlank()) return
        // An empty list deletes the key instead of storing an empty string, so loadAllPending
        // stops reporting the album.
        if (localIds.isEmpty()) {
            prefs.edit().remove(pendingKey(albumId)).apply()
            return
        }
        prefs.edit()
            .putString(pendingKey(albumId), encodeList(localIds))
            .apply()
    }

    fun loadPending(albumId: String): List<String> {
        if (albumId.isBlank()) return emptyList()
        // A missing key gives null, which decodeList turns into an empty list.
        return decodeList(prefs.getString(pendingKey(albumId), null))
    }

    fun loadAllPending(): Map<String, List<String>> = loadAll(PENDING_PREFIX)

    fun loadAllPresented(): Map<String, List<String>> = loadAll(PRESENTED_PREFIX)

    fun savePresented(albumId: String, localIds: List<String>) {
        if (albumId.isBlank()) return
        if (localIds.isEmpty()) {
            prefs.edit().remove(presentedKey(albumId)).apply()
            return
        }
        prefs.edit()
            .putString(presentedKey(albumId), encodeList(localIds))
            .apply()
    }

    fun loadPresented(albumId: String): List<String> {
        if (albumId.isBlank()) return emptyList()
        return decodeList(prefs.getString(presentedKey(albumId), null))
    }

    fun saveSeen(albumId: String, localIds: Collection<String>) {
        if (albumId.isBlank()) return
        // Unlike the other savers, an empty collection still writes an empty string, so the key
        // remains and loadAllSeen reports the album with no ids; ids are sorted before writing.
        prefs.edit()
            .putString(seenKey(albumId), encodeList(localIds.sorted()))
            .apply()
    }

    fun loadSeen(albumId: String): List<String> {
        if (albumId.isBlank()) return emptyList()
        return decodeList(prefs.getString(seenKey(albumId), null))
    }

    fun loadAllSeen(): Map<String, List<String>> = loadAll(SEEN_PREFIX)

    fun saveDrainPending(albumId: String, localIds: List<String>) {
        if (albumId.isBlank()) return
        if (localIds.isEmpty()) {
            prefs.edit().remove(drainPendingKey(albumId)).apply()
            return
        }
        prefs.edit()
            .putString(drainPendingKey(albumId), encodeList(localIds))
            .apply()
    }

    fun loadAllDrainPending(): Map<String, List<String>> = loadAll(DRAIN_PENDING_PREFIX)

    fun clear(albumId: String) {
        if (albumId.isBlank()) return
        // The seen list is left in place here; only clearSeen removes it.
        prefs.edit()
            .remove(pendingKey(albumId))
            .remove(presentedKey(albumId))
            .remove(drainPendingKey(albumId))
            .apply()
    }

    fun clearSeen(albumId: String) {
        if (albumId.isBlank()) return
        prefs.edit().remove(seenKey(albumId)).apply()
    }

    /**
     * 이전 앨범 id 에 저장된 pending/presented/seen/drain-pending 목록을 새 앨범 id 로 옮긴다.
     */
    fun remap(fromOldAlbumId: String, toNewAlbumId: String) {
        if (fromOldAlbumId == toNewAlbumId) return
        val pending = loadPending(fromOldAlbumId)
        val presented = loadPresented(fromOldAlbumId)
        val seen = loadSeen(fromOldAlbumId)
        // Drain-pending has only a map loader, so the old id's list is picked out of a scan over
        // all keys.
        val drain = loadAllDrainPending()[fromOldAlbumId].orEmpty()
        // All old keys are removed in one edit before any new write. Each non-empty list then
        // replaces whatever the new id held, and an empty one leaves the new id's entry untouched.
        prefs.edit()
            .remove(pendingKey(fromOldAlbumId))
            .remove(presentedKey(fromOldAlbumId))
            .remove(seenKey(fromOldAlbumId))
            .remove(drainPendingKey(fromOldAlbumId))
            .apply()
        if (pending.isNotEmpty()) savePending(toNewAlbumId, pending)
        if (presented.isNotEmpty()) savePresented(toNewAlbumId, presented)
        if (seen.isNotEmpty()) saveSeen(toNewAlbumId, seen)
        if (drain.isNotEmpty()) saveDrainPending(toNewAlbumId, drain)
    }

    private fun loadAll(prefix: String): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()
        prefs.all.keys
            .filter { it.startsWith("$prefix.") }
            .forEach { key ->
                val albumId = key.removePrefix("$prefix.")
                // The album id is the key text after the prefix and dot, so
                // "eventAlbumAutoCollectPreviewSeen.v1.abc" gives "abc"; a key with nothing after
                // the dot is skipped.
                if (albumId.isNotBlank()) {
                    result[albumId] = decodeList(prefs.getString(key, null))
                }
            }
        return result
    }

    private fun pendingKey(albumId: String): String = "$PENDING_PREFIX.$albumId"

    private fun presentedKey(albumId: String): String = "$PRESENTED_PREFIX.$albumId"

    private fun seenKey(albumId: String): String = "$SEEN_PREFIX.$albumId"

    private fun drainPendingKey(albumId: String): String = "$DRAIN_PENDING_PREFIX.$albumId"

    /**
     * Blank ids are dropped but others are not trimmed, so [" a", " ", "b"] is stored as the two
     * lines " a" and "b".
     */
    private fun encodeList(ids: Collection<String>): String {
        return ids
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

    /**
     * Lines are trimmed and empty ones dropped, so a stored " a" reads back as "a", and an id
     * containing a newline comes back as separate ids.
     */
    private fun decodeList(raw: String?): List<String> {
        return raw
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toList()
            .orEmpty()
    }

    companion object {
        private const val PREFS_NAME = "sysatra_event_album_auto_collect_preview"
        private const val PENDING_PREFIX = "eventAlbumAutoCollectPreviewPending.v1"
        private const val PRESENTED_PREFIX = "eventAlbumAutoCollectPreviewPresented.v1"
        private const val SEEN_PREFIX = "eventAlbumAutoCollectPreviewSeen.v1"
        private const val DRAIN_PENDING_PREFIX = "eventAlbumAutoCollectDrainPending.v1"
    }
}
