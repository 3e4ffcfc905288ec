/*
 * Keeps pinned album IDs, at most MAX_PINS of them, in a preferences DataStore as a JSON list and
 * mirrors them in a StateFlow. Every suspending read or change takes the mutex, loads the disk
 * once through ensureLoadedLocked, then updates memory before writing the JSON back. The plain
 * getters only read memory. Pin order is kept: new pins are appended and removals leave the rest
 * in place.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Top-level delegate, so the same DataStore instance is reused for this file name instead of being
 * opened per call.
 */
private val Context.albumPinnedDataStore: DataStore<Preferences> by preferencesDataStore(
    name = AlbumPinnedStorage.fileName,
)

/**
 * Stores up to [MAX_PINS] pinned album IDs.
 */
@Singleton
class AlbumPinnedStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    private val mutex = Mutex()
    private val memoryIds = MutableStateFlow<List<String>>(emptyList())
    // Guarded by mutex; set only after the first disk read completes, so a read that throws is
    // retried on the next call.
    private var diskLoaded = false

    val pinnedIdsFlow: Flow<List<String>> = memoryIds.asStateFlow()

    suspend fun pinnedIds(): List<String> {
        mutex.withLock {
            ensureLoadedLocked()
            return memoryIds.value
        }
    }

    // Reads memory only, without locking; it returns an empty list until ensureLoaded or another
    // suspending call has loaded the disk.
    fun cachedPinnedIds(): List<String> = memoryIds.value

    fun isPinned(albumId: String): Boolean =
        memoryIds.value.contains(albumId)

    fun canPinMore(): Boolean =
        memoryIds.value.size < MAX_PINS

    /**
     * Loads pin preferences from DataStore into the in-memory flow.
     */
    suspend fun ensureLoaded() {
        mutex.withLock {
            ensureLoadedLocked()
        }
    }

    suspend fun togglePin(albumId: String): PinResult {
        mutex.withLock {
            ensureLoadedLocked()
            // A blank ID is reported as LimitReached rather than as a separate error, and nothing
            // is written.
            if (albumId.isBlank()) return PinResult.LimitReached
            val current = memoryIds.value.toMutableList()
            val index = current.indexOf(albumId)
            // An existing pin is removed; otherwise the ID is appended while under the limit, e.g.
            // with 4 pins a fifth album gets LimitReached.
            return if (index >= 0) {
                current.removeAt(index)
                persistLocked(current)
                PinResult.Unpinned
            } else if (current.size < MAX_PINS) {
                current.add(albumId)
                persistLocked(current)
                PinResult.Pinned
            } else {
                PinResult.LimitReached
            }
        }
    }

    suspend fun unpin(albumId: String): PinResult {
        mutex.withLock {
            ensureLoadedLocked()
            val current = memoryIds.value.toMutableList()
            val index = current.indexOf(albumId)
            // Unpinning an ID that is not pinned still reports Unpinned and writes nothing.
            if (index < 0) return PinResult.Unpinned
            current.removeAt(index)
            persistLocked(current)
            return PinResult.Unpinned
        }
    }

    suspend fun retainExisting(existingIds: Set<String>): Boolean {
        mutex.withLock {
            ensureLoadedLocked()
            val retained = retainedIds(memoryIds.value, existingIds)
            // List equality compares order and content; since filtering only removes, a difference
            // means some pin vanished, e.g. [a, b, c] with existing {a, c} becomes [a, c] and
            // returns true.
            if (retained != memoryIds.value) {
                persistLocked(retained)
                return true
            }
            return false
        }
    }

    // Caller must hold [mutex]; reads from disk only once.
    private suspend fun ensureLoadedLocked() {
        if (diskLoaded) return
        val prefs = context.albumPinnedDataStore.data.first()
        memoryIds.value = decodeIds(prefs[AlbumPinnedKeys.pinnedIds])
        diskLoaded = true
    }

    private suspend fun persistLocked(ids: List<String>) {
        // Memory changes first so flow collectors see the new list at once; the same list is then
        // stored on disk as JSON.
        memoryIds.value = ids
        context.albumPinnedDataStore.edit { prefs ->
            prefs[AlbumPinnedKeys.pinnedIds] = Json.encodeToString(ids)
        }
    }

    // Corrupt JSON yields an empty list, and blanks, duplicates and entries beyond MAX_PINS are
    // dropped, so loaded data meets the same rules as in-memory changes.
    private fun decodeIds(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { Json.decodeFromString<List<String>>(raw) }
            .getOrDefault(emptyList())
            .filter { it.isNotBlank() }
            .distinct()
            .take(MAX_PINS)
    }

    enum class PinResult {
        Pinned,
        Unpinned,
        AlreadyPinned,
        LimitReached,
    }

    companion object {
        const val MAX_PINS = 4

        /**
         * Keeps the order of ids; existingIds only decides membership.
         */
        fun retainedIds(ids: List<String>, existingIds: Set<String>): List<String> =
            ids.filter { it in existingIds }
    }
}
