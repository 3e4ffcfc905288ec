/*
 * Keeps per-wishlist place lists from the repository's batch call in memory and in a JSON file in
 * the cache dir, all tied to one account key. load serves entries up to five minutes old, then
 * fetches the rest in chunks of 50 with their known etags. It merges each response with stored
 * places, and remember then updates the entries and rewrites the file. ensureLoaded reads the file
 * once before any lookup, and a single Mutex guards the entries, the account key and the file
 * writes.
 */
package com.sysatra.feature.wishlist

import android.content.Context

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.WishlistPlaceCoordsEntryDto
import com.sysatra.core.model.WishlistPlaceCoordsFileDto
import com.sysatra.core.model.WishlistPlacesBatchItemDto
import com.sysatra.core.model.WishlistPlacesBatchPlaceDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.wishlistMergePlaceCoordBatch

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class WishlistPlaceCoordsCache @Inject constructor(
    @ApplicationContext context: Context,
    private val tokens: AuthTokenStore,
    private val repository: SysaTraRepository,
) {
    private val file = File(context.cacheDir, "wishlist-place-coords-v1.json")
    /**
     * Unknown keys are skipped, invalid values fall back to defaults, and null fields are left out
     * when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }
    private val mutex = Mutex()
    /**
     * 5 × 60,000 = 300,000 ms; freshPlaces rejects an entry only when it is strictly older than
     * this.
     */
    private val ttlMs = 5 * 60_000L
    /**
     * Read without the lock as a fast path in ensureLoaded, then checked again inside it.
     */
    private var loaded = false
    /**
     * Empty means no account has been recorded yet; knownEtags and storedPlaces accept entries
     * then, but freshPlaces does not.
     */
    private var accountOnDisk = ""
    private val entries = linkedMapOf<String, WishlistPlaceCoordsEntryDto>()

    suspend fun load(ids: List<String>, bypassCaches: Boolean = false): Map<String, List<WishlistPlacesBatchPlaceDto>> {
        if (ids.isEmpty()) return emptyMap()
        ensureLoaded()
        val account = tokens.getUserId()?.trim().orEmpty()
        // Without a signed-in account nothing is cached.
        if (account.isEmpty()) return fetchWithoutCache(ids)

        val now = System.currentTimeMillis()
        // Example: ids [a, b, c] with only a fresh gives missing [b, c]; bypassCaches forces every
        // id to be fetched.
        val fresh = if (bypassCaches) emptyMap() else freshPlaces(account, ids, now)
        val missing = ids.filterNot { it in fresh }
        if (missing.isEmpty()) return fresh

        val etags = if (bypassCaches) emptyMap() else knownEtags(account, missing)
        val result = fresh.toMutableMap()
        // 120 missing ids make three requests of 50, 50 and 20, and all of them share the same now
        // as savedAt.
        for (chunk in missing.chunked(50)) {
            // Only this chunk's etags are sent, so the server can mark items as unchanged.
            val response = repository.wishlistPlacesBatch(chunk, etags.filterKeys { it in chunk })
            // Read per chunk, after remember has stored the earlier chunks.
            val stored = if (bypassCaches) emptyMap() else storedPlaces(account, chunk)
            result.putAll(wishlistMergePlaceCoordBatch(chunk, stored, response.items))
            // Stored after every chunk, so if a later request throws, the exception leaves load
            // and the earlier chunks stay cached.
            remember(account, chunk, response.items, now)
        }
        return result
    }

    /**
     * Sends no etags, merges with no stored places and writes nothing.
     */
    private suspend fun fetchWithoutCache(ids: List<String>): Map<String, List<WishlistPlacesBatchPlaceDto>> {
        val result = mutableMapOf<String, List<WishlistPlacesBatchPlaceDto>>()
        for (chunk in ids.chunked(50)) {
            val response = repository.wishlistPlacesBatch(chunk)
            result.putAll(wishlistMergePlaceCoordBatch(chunk, emptyMap(), response.items))
        }
        return result
    }

    private suspend fun ensureLoaded() {
        if (loaded) return
        mutex.withLock {
            if (loaded) return
            // A missing or unreadable file leaves the cache empty.
            val decoded = withContext(Dispatchers.IO) {
                runCatching {
                    if (!file.exists()) {
                        null
                    } else {
                        json.decodeFromString(WishlistPlaceCoordsFileDto.serializer(), file.readText())
                    }
                }.getOrNull()
            }
            // When decoding fails, the entries and the account key keep their current values.
            if (decoded != null) {
                accountOnDisk = decoded.accountKey
                entries.clear()
                entries.putAll(decoded.entries)
            }
            // Set even when reading failed, so the file is never read again in this instance.
            loaded = true
        }
    }

    private suspend fun freshPlaces(account: String, ids: List<String>, now: Long): Map<String, List<WishlistPlacesBatchPlaceDto>> =
        mutex.withLock {
            // Strict match: an empty accountOnDisk never equals the non-empty account passed from
            // load.
            if (account != accountOnDisk) return emptyMap()
            ids.mapNotNull { id ->
                val entry = entries[id] ?: return@mapNotNull null
                // Example: savedAt 1,000 and now 301,000 give 300,000, still fresh; now 301,001
                // makes the entry stale.
                if (now - entry.savedAt > ttlMs) return@mapNotNull null
                id to entry.places
            }.toMap()
        }

    private suspend fun knownEtags(account: String, ids: List<String>): Map<String, String> = mutex.withLock {
        if (account != accountOnDisk && accountOnDisk.isNotEmpty()) return emptyMap()
        ids.mapNotNull { id -> entries[id]?.etag?.takeIf { it.isNotBlank() }?.let { id to it } }.toMap()
    }

    private suspend fun storedPlaces(account: String, ids: List<String>): Map<String, List<WishlistPlacesBatchPlaceDto>> =
        mutex.withLock {
            if (account != accountOnDisk && accountOnDisk.isNotEmpty()) return emptyMap()
            ids.mapNotNull { id -> entries[id]?.let { id to it.places } }.toMap()
        }

    private suspend fun remember(account: String, requestedIds: List<String>, items: List<WishlistPlacesBatchItemDto>, now: Long) {
        // The snapshot is built and written under the lock, so file writes run one at a time and
        // in order.
        mutex.withLock {
            // Switching to another account drops the previous account's entries before the new
            // ones are stored.
            if (accountOnDisk.isNotEmpty() && accountOnDisk != account) entries.clear()
            accountOnDisk = account
            val byId = items.associateBy { it.wishlistId }
            for (id in requestedIds) {
                val item = byId[id]
                val previous = entries[id]
                // An id missing from the response is stored with empty places and an empty etag.
                entries[id] = if (item == null || item.changed) {
                    WishlistPlaceCoordsEntryDto(
                        savedAt = now,
                        etag = item?.etag.orEmpty(),
                        places = item?.places ?: emptyList(),
                    )
                } else {
                    // Unchanged on the server: keep the stored places, refresh the timestamp.
                    WishlistPlaceCoordsEntryDto(
                        savedAt = now,
                        etag = item.etag.ifBlank { previous?.etag.orEmpty() },
                        places = previous?.places ?: emptyList(),
                    )
                }
            }
            val maxEntries = 400
            // Keeps the 400 newest by savedAt, with ties broken by ascending id; 403 entries lose
            // their 3 oldest.
            if (entries.size > maxEntries) {
                val trimmed = entries.entries
                    .sortedWith(compareByDescending<Map.Entry<String, WishlistPlaceCoordsEntryDto>> { it.value.savedAt }.thenBy { it.key })
                    .take(maxEntries)
                entries.clear()
                for (entry in trimmed) entries[entry.key] = entry.value
            }
            // toMap copies the entries, so the encoded snapshot is separate from the live map.
            val snapshot = WishlistPlaceCoordsFileDto(accountKey = account, entries = entries.toMap())
            withContext(Dispatchers.IO) {
                // Write failures are swallowed; the in-memory entries stay updated either way.
                runCatching {
                    val temp = File(file.parentFile, "${file.name}.tmp")
                    temp.writeText(json.encodeToString(WishlistPlaceCoordsFileDto.serializer(), snapshot))
                    // When the rename fails, the temp file's text is copied into the target and
                    // the temp file is deleted.
                    if (!temp.renameTo(file)) {
                        file.writeText(temp.readText())
                        temp.delete()
                    }
                }
            }
        }
    }
}
