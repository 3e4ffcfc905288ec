/*
 * Keeps a set of poi keys for each signed-in user id, stored in SharedPreferences as a JSON array
 * string under that uid. A single Mutex guards the cached account and key set. Each public call
 * first runs ensureLoaded, which reads the prefs on the IO dispatcher only when the token store's
 * trimmed uid differs from the cached one. note adds a trimmed, non-empty key and commits the
 * whole set synchronously. It updates the cache only after that commit succeeds.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.content.SharedPreferences
import com.sysatra.core.datastore.AuthTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Durable record of which wishlist poi keys have bound photos, scoped per signed-in uid.
 */
@Singleton
class WishlistPhotoBindAuthority @Inject constructor(
    @ApplicationContext context: Context,
    private val tokenStore: AuthTokenStore,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val mutex = Mutex()

    private var account: String? = null
    /**
     * Keys for account, kept in step with the prefs entry stored under that uid.
     */
    private var keys: Set<String> = emptySet()

    /** Durable bound-poi keys for the active uid (loads once per uid). */
    suspend fun poiKeys(): Set<String> = mutex.withLock {
        ensureLoaded()
        keys
    }

    /** Record a bind. Idempotent; a key already present is left as is. */
    suspend fun note(poiKey: String) {
        val key = poiKey.trim()
        if (key.isEmpty()) return
        mutex.withLock {
            ensureLoaded()
            if (key in keys) return
            val uid = account ?: return
            val updated = keys + key
            // The commit runs before the cache is replaced, so a failed write throws and leaves
            // keys unchanged.
            withContext(Dispatchers.IO) { write(uid, updated) }
            keys = updated
        }
    }

    private suspend fun ensureLoaded() {
        // A missing or blank uid leaves the cached account and keys as they were.
        val uid = tokenStore.getUserId()?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (uid == account) return
        account = uid
        keys = withContext(Dispatchers.IO) { read(uid) }
    }

    private fun read(uid: String): Set<String> {
        val raw = prefs.getString(uid, null) ?: return emptySet()
        // Malformed JSON yields an empty set, and blank entries are dropped.
        return runCatching {
            val array = JSONArray(raw)
            buildSet {
                for (i in 0 until array.length()) {
                    array.optString(i).trim().takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        }.getOrDefault(emptySet())
    }

    private fun write(uid: String, value: Set<String>) {
        val array = JSONArray()
        value.forEach(array::put)
        if (!prefs.edit().putString(uid, array.toString()).commit()) {
            throw IllegalStateException("wishlist photo bind authority write failed")
        }
    }

    private companion object {
        const val PREFS = "wishlist_photo_bind_authority"
    }
}
