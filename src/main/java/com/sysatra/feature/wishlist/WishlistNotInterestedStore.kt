/*
 * Keeps, per signed-in user, the wishlists marked as not interested, stored as one JSON array in
 * private SharedPreferences under the user id. block and unblock do their read-modify-write under
 * one Mutex on the IO dispatcher, then bump revision so observers can re-read records or
 * wishlistIds. A new block is also offered as pendingUndo until consumePendingUndo clears it.
 * visibleExcept filters a list against the returned id set. Without a user id every query returns
 * empty and every change returns false.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import com.sysatra.core.datastore.AuthTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the same list when nothing is blocked; items whose id is null are never filtered out.
 */
internal fun <T> List<T>.visibleExcept(
    blocked: Set<String>,
    id: (T) -> String?,
): List<T> = if (blocked.isEmpty()) this else filterNot { id(it) in blocked }

@Singleton
class WishlistNotInterestedStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: AuthTokenStore,
) {

    /**
     * Opened on first use, so constructing the store doesn't touch storage.
     */
    private val prefs by lazy {
        context.getSharedPreferences("wishlist_not_interested", Context.MODE_PRIVATE)
    }
    /**
     * Serialises block and unblock so two concurrent writes can't both read the old list and lose
     * one entry; records() reads without it.
     */
    private val mutex = Mutex()
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()
    private val _pendingUndo = MutableStateFlow<WishlistNotInterestedBlock?>(null)
    val pendingUndo: StateFlow<WishlistNotInterestedBlock?> = _pendingUndo.asStateFlow()

    suspend fun wishlistIds(): Set<String> = records().map { it.wishlistId }.toHashSet()

    /**
     * Newest first; an entry whose created_at was missing reads as 0 and sorts last.
     */
    suspend fun records(): List<WishlistNotInterestedRecord> {
        val userId = account() ?: return emptyList()
        return withContext(Dispatchers.IO) { read(userId) }
            .sortedByDescending { it.createdAtMillis }
    }

    suspend fun block(wishlistId: String, wishlistName: String): Boolean {
        // Ids are trimmed, so an id with surrounding spaces matches the bare one; the name is
        // stored as given.
        val normalized = wishlistId.trim()
        val name = wishlistName
        val userId = account() ?: return false
        if (normalized.isEmpty()) return false
        val added = mutex.withLock {
            withContext(Dispatchers.IO) {
                val existing = read(userId)
                // An id already present returns false without writing, so revision and pendingUndo
                // change only for a real addition.
                if (existing.any { it.wishlistId == normalized }) return@withContext false
                write(
                    userId,
                    existing + WishlistNotInterestedRecord(
                        wishlistId = normalized,
                        wishlistName = name,
                        createdAtMillis = System.currentTimeMillis(),
                    ),
                )
                true
            }
        }
        if (added) {
            _revision.update { it + 1 }
            // The newest block replaces any older pending undo.
            _pendingUndo.value = WishlistNotInterestedBlock(normalized, name)
        }
        return added
    }

    suspend fun unblock(wishlistId: String): Boolean {
        val normalized = wishlistId.trim()
        val userId = account() ?: return false
        if (normalized.isEmpty()) return false
        val removed = mutex.withLock {
            withContext(Dispatchers.IO) {
                val existing = read(userId)
                val next = existing.filterNot { it.wishlistId == normalized }
                // Equal sizes mean the id wasn't stored, so nothing is written; unblocking never
                // touches pendingUndo.
                if (next.size == existing.size) return@withContext false
                write(userId, next)
                true
            }
        }
        if (removed) _revision.update { it + 1 }
        return removed
    }

    fun consumePendingUndo(block: WishlistNotInterestedBlock) {
        // compareAndSet compares with equals, so this clears only while the pending value is still
        // this block; a newer block made meanwhile stays pending.
        _pendingUndo.compareAndSet(block, null)
    }

    private suspend fun account(): String? =
        tokenStore.getUserId()?.trim()?.takeIf { it.isNotEmpty() }

    private fun read(userId: String): List<WishlistNotInterestedRecord> {
        // A user with nothing stored yet gets an empty list.
        val raw = prefs.getString(userId, null) ?: return emptyList()
        // Any parse failure, such as bad JSON or an entry without wishlist_id, makes the whole
        // list read as empty; a missing name or time reads as an empty string or 0.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                WishlistNotInterestedRecord(
                    wishlistId = item.getString("wishlist_id"),
                    wishlistName = item.optString("wishlist_name"),
                    createdAtMillis = item.optLong("created_at"),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the user's whole entry with the given list; when commit reports failure, check
     * throws IllegalStateException out of block or unblock, withLock still releases the mutex, and
     * revision isn't bumped.
     */
    private fun write(userId: String, records: List<WishlistNotInterestedRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject()
                    .put("wishlist_id", record.wishlistId)
                    .put("wishlist_name", record.wishlistName)
                    .put("created_at", record.createdAtMillis),
            )
        }
        // Synchronous commit so the new list is readable as soon as this returns.
        check(prefs.edit().putString(userId, array.toString()).commit()) {
            "wishlist not-interested write failed"
        }
    }
}
