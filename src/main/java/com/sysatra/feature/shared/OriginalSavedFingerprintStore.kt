package com.sysatra.feature.shared

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import com.sysatra.core.datastore.AuthTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps two records per user: a live map of fingerprint to MediaStore id, which unmark and
 * dead-row cleanup shrink, and an append-only ever-saved set. Every read or write of memoryCache
 * happens while holding mutex.
 */
@Singleton
class OriginalSavedFingerprintStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authTokenStore: AuthTokenStore,
) {
    // userId -> (fingerprintId -> MediaStore id), loaded lazily from the data store.
    private var memoryCache: MutableMap<String, MutableMap<String, String>>? = null
    private val mutex = Mutex()
    private val storageKey = stringPreferencesKey("map_v1")

    /**
     * For user "u1" the key is "ever_saved_u1".
     */
    private fun historyKey(userId: String) = stringSetPreferencesKey("ever_saved_$userId")

    /**
     * Returns true if this fingerprint was EVER recorded as device-saved for the current user.
     * Unlike [isMarkedForCurrentUser], this is not erased by unmark/alive-cleanup — it answers
     * "has this photo ever been saved to device by this user", not "is it live right now".
     * Returns false when there is no signed-in user.
     */
    suspend fun wasEverSavedForCurrentUser(fingerprintId: String): Boolean {
        val userId = authTokenStore.getUserId() ?: return false
        if (userId.isBlank()) return false
        return mutex.withLock {
            // A live mark counts as saved even if the history set does not hold it. The history is
            // read straight from the data store and is not cached.
            if (loadLocked()[userId]?.containsKey(fingerprintId) == true) {
                true
            } else {
                context.originalSavedFingerprintDataStore.data.first()[historyKey(userId)]
                    ?.contains(fingerprintId) == true
            }
        }
    }

    suspend fun mark(userId: String, fingerprintId: String, mediaId: String) {
        // Blank arguments are ignored without any error.
        if (userId.isBlank() || fingerprintId.isBlank() || mediaId.isBlank()) return
        mutex.withLock {
            val state = loadLocked()
            state.getOrPut(userId) { mutableMapOf() }[fingerprintId] = mediaId
            // Permanently record that this user has saved this fingerprint.
            // Written in the same critical section as the live mark so the two can't diverge.
            context.originalSavedFingerprintDataStore.edit { prefs ->
                prefs[historyKey(userId)] = (prefs[historyKey(userId)] ?: emptySet()) + fingerprintId
            }
            // The history write comes before the live map write. If the second edit throws,
            // history already holds the fingerprint.
            persistLocked(state)
        }
    }

    suspend fun markForCurrentUser(fingerprintId: String, mediaId: String) {
        val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return
        mark(userId, fingerprintId, mediaId)
    }

    suspend fun unmark(userId: String, fingerprintId: String) {
        if (userId.isBlank() || fingerprintId.isBlank()) return
        mutex.withLock {
            val state = loadLocked()
            // Keep the outgoing mark in the ever-saved history before dropping it from the live map.
            val previouslyMarked = state[userId]?.containsKey(fingerprintId) == true
            // History is written only for a fingerprint that was live. Unmarking an unknown one
            // leaves history untouched.
            if (previouslyMarked) {
                context.originalSavedFingerprintDataStore.edit { prefs ->
                    prefs[historyKey(userId)] = (prefs[historyKey(userId)] ?: emptySet()) + fingerprintId
                }
            }
            state[userId]?.remove(fingerprintId)
            persistLocked(state)
        }
    }

    suspend fun unmarkForCurrentUser(fingerprintId: String) {
        val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return
        unmark(userId, fingerprintId)
    }

    suspend fun isMarked(userId: String, fingerprintId: String): Boolean {
        if (userId.isBlank() || fingerprintId.isBlank()) return false
        return mutex.withLock { loadLocked()[userId]?.containsKey(fingerprintId) == true }
    }

    suspend fun isMarkedForCurrentUser(fingerprintId: String): Boolean {
        val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return false
        return isMarked(userId, fingerprintId)
    }

    suspend fun isAliveMarkedForCurrentUser(fingerprintId: String): Boolean {
        val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return false
        return isAliveSaved(userId, fingerprintId)
    }

    /**
     * True when the fingerprint is marked for [userId] and its MediaStore row still exists.
     * A mark whose row is gone is removed.
     */
    suspend fun isAliveSaved(userId: String, fingerprintId: String): Boolean {
        // The lock is released before the MediaStore probe and before the removal. kotlinx Mutex is
        // not reentrant, so removing inside this withLock would suspend forever.
        val mediaId = mutex.withLock { loadLocked()[userId]?.get(fingerprintId) } ?: return false
        if (isMediaAlive(mediaId)) return true
        unmarkIfStill(userId, fingerprintId, mediaId)
        return false
    }

    // Like unmark, but only when the fingerprint still maps to the probed media id.
    private suspend fun unmarkIfStill(userId: String, fingerprintId: String, mediaId: String) {
        mutex.withLock {
            val state = loadLocked()
            if (state[userId]?.get(fingerprintId) != mediaId) return
            context.originalSavedFingerprintDataStore.edit { prefs ->
                prefs[historyKey(userId)] = (prefs[historyKey(userId)] ?: emptySet()) + fingerprintId
            }
            state[userId]?.remove(fingerprintId)
            persistLocked(state)
        }
    }

    /**
     * Returns the subset of [fingerprintIds] that are marked for the current user. With
     * [trustMarksWithoutProbe] the marks are trusted as is; otherwise each MediaStore row is
     * checked and marks whose row is gone are removed.
     */
    suspend fun aliveSavedAmong(
        fingerprintIds: Collection<String>,
        trustMarksWithoutProbe: Boolean = false,
    ): Set<String> {
        val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() } ?: return emptySet()
        if (fingerprintIds.isEmpty()) return emptySet()
        val candidates = mutex.withLock {
            val marks = loadLocked()[userId] ?: emptyMap()
            fingerprintIds.mapNotNull { fid -> marks[fid]?.let { fid to it } }
        }
        if (candidates.isEmpty()) return emptySet()
        // The trusting path does no probing and never removes a mark, so marks whose rows are gone
        // stay in the result.
        if (trustMarksWithoutProbe) {
            return candidates.map { it.first }.toSet()
        }
        val result = mutableSetOf<String>()
        for ((fingerprintId, mediaIdRaw) in candidates) {
            if (isMediaAlive(mediaIdRaw)) {
                result.add(fingerprintId)
            } else {
                // Each dead candidate is unmarked separately, so every one takes the lock again
                // and writes the whole map once more.
                unmarkIfStill(userId, fingerprintId, mediaIdRaw)
            }
        }
        return result
    }

    // Checks whether the MediaStore image row with this id still exists; any failure counts as gone.
    private fun isMediaAlive(mediaIdRaw: String): Boolean {
        // A media id that isn't numeric counts as gone, so the caller removes that mark.
        val mediaId = mediaIdRaw.toLongOrNull() ?: return false
        val uri = ContentUris.withAppendedId(
            if (Build.VERSION.SDK_INT >= 29) MediaStore.Images.Media.getContentUri("external")
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            mediaId,
        )
        // Any query failure reads as gone, and callers then drop the mark just as they would for a
        // deleted row.
        return runCatching {
            context.contentResolver.query(uri, arrayOf("_id"), null, null, null)
                ?.use { it.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

    private suspend fun loadLocked(): MutableMap<String, MutableMap<String, String>> {
        // This returns the cached map itself, so callers change it in place and must hold mutex.
        memoryCache?.let { return it }
        val raw = context.originalSavedFingerprintDataStore.data.first()[storageKey]
        return decode(raw ?: "").also { memoryCache = it }
    }

    private suspend fun persistLocked(state: MutableMap<String, MutableMap<String, String>>) {
        // The cache is replaced before the write, so if edit throws, memory is ahead of disk.
        memoryCache = state
        val encoded = encode(state)
        context.originalSavedFingerprintDataStore.edit { prefs ->
            prefs[storageKey] = encoded
        }
    }

    private fun encode(state: Map<String, Map<String, String>>): String {
        val root = JSONObject()
        for ((userId, marks) in state) {
            val userMarks = JSONObject()
            for ((fingerprintId, mediaId) in marks) {
                userMarks.put(fingerprintId, mediaId)
            }
            root.put(userId, userMarks)
        }
        return root.toString()
    }

    private fun decode(raw: String): MutableMap<String, MutableMap<String, String>> {
        if (raw.isBlank()) return mutableMapOf()
        // Unparsable JSON decodes to an empty map, and the next persist overwrites the stored
        // value with it.
        return runCatching {
            val root = JSONObject(raw)
            val result = mutableMapOf<String, MutableMap<String, String>>()
            val userIds = root.keys()
            while (userIds.hasNext()) {
                val userId = userIds.next()
                val userMarks = root.optJSONObject(userId) ?: continue
                val marks = mutableMapOf<String, String>()
                val fingerprintIds = userMarks.keys()
                while (fingerprintIds.hasNext()) {
                    val fingerprintId = fingerprintIds.next()
                    // A non-string value is turned into text by optString. A missing or blank
                    // value drops that entry.
                    val mediaId = userMarks.optString(fingerprintId).takeIf { it.isNotBlank() } ?: continue
                    marks[fingerprintId] = mediaId
                }
                result[userId] = marks
            }
            result
        }.getOrDefault(mutableMapOf())
    }
}
