/*
 * Keeps an in-memory, least-recently-used cache of album detail session buckets keyed by album id
 * and tied to one account scope. The LinkedHashMap's insertion order serves as recency order:
 * lookups and stores remove a key and put it back so it moves to the end. `store` accepts buckets
 * and then evicts from the front, sparing the foreground album. `residentBucket` asks the policy
 * whether a cached bucket may be reused. Changing the scope or resetting clears every bucket and
 * the foreground album.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import javax.inject.Inject
import javax.inject.Singleton

/** Process-scoped album detail session bundles. Cleared on account change or explicit invalidation. */
@Singleton
class AlbumDetailSessionBundleStore @Inject constructor() {
    @Synchronized
    fun residentBucket(
        albumId: String,
        isStale: Boolean,
        sortOrderRaw: String,
    ): SessionBucket? {
        val bucket = buckets[albumId] ?: return null
        // The policy sees a scope match only when the store has a non-empty scope equal to the
        // bucket's, so while no scope is set nothing is restored.
        if (
            !AlbumDetailSessionBundlePolicy.shouldRestoreResidentBucket(
                true,
                bucket.accountScope == accountScope && accountScope.isNotEmpty(),
                isStale,
                bucket.isAuthoritativeGridReady,
                bucket.photos.isEmpty(),
                bucket.sortOrderRaw == sortOrderRaw,
            )
        ) {
            return null
        }
        val touched = bucket.copy(lastAccessedAt = System.currentTimeMillis())
        // Removing before re-inserting moves the key to the end of insertion order, so eviction
        // treats it as most recently used.
        buckets.remove(albumId)
        buckets[albumId] = touched
        return touched
    }

    @Synchronized
    fun store(bucket: SessionBucket) {
        if (bucket.albumId.isBlank() || bucket.photos.isEmpty()) return
        // While the scope is still empty, buckets from any scope are accepted.
        if (accountScope.isNotEmpty() && bucket.accountScope != accountScope) return
        buckets.remove(bucket.albumId)
        buckets[bucket.albumId] = bucket.copy(lastAccessedAt = System.currentTimeMillis())
        evictIfNeeded()
    }

    @Synchronized
    fun invalidate(albumId: String) {
        buckets.remove(albumId)
        if (foregroundAlbumId == albumId) foregroundAlbumId = null
    }

    /**
     * Skips the restore policy and does not refresh recency.
     */
    @Synchronized
    fun bucketUnchecked(albumId: String): SessionBucket? = buckets[albumId]

    @Synchronized
    fun isGridAuthoritative(albumId: String): Boolean = buckets[albumId]?.isAuthoritativeGridReady == true

    data class SessionBucket(
        val albumId: String,
        val membershipHydrateSignature: Int,
        val photos: List<AlbumDetailPhotoItem>,
        val album: AlbumDto,
        val sortOrderRaw: String,
        val isAuthoritativeGridReady: Boolean,
        val accountScope: String,
        val lastAccessedAt: Long = System.currentTimeMillis(),
        val estimatedBytes: Int = estimateBytes(photos.size),
    )

    @Synchronized
    fun ensureAccountScope(userId: String) {
        val normalized = userId.trim()
        if (normalized.isEmpty()) return
        /**
         * The same or a blank id keeps the cached buckets.
         */
        if (accountScope == normalized) return
        accountScope = normalized
        buckets.clear()
        foregroundAlbumId = null
    }

    @Synchronized
    fun reset(accountScope: String) {
        // An empty scope is allowed here, which disables restoring until a scope is set.
        this.accountScope = accountScope.trim()
        buckets.clear()
        foregroundAlbumId = null
    }

    @Synchronized
    fun setForeground(albumId: String?) {
        foregroundAlbumId = albumId?.takeIf { it.isNotBlank() }
    }

    // Drops least recently used buckets, never the foreground album, until within limits.
    private fun evictIfNeeded() {
        // At 512 bytes per photo, the 32 MiB estimate allows about 65,536 photos across all
        // buckets.
        while (buckets.size > CachePolicy.MAX_RESIDENT_BUCKETS || residentBytes() > CachePolicy.MAX_RESIDENT_BYTES_ESTIMATE) {
            val victim =
                buckets.keys.firstOrNull { it != foregroundAlbumId }
                    ?: break
            buckets.remove(victim)
        }
    }

    private fun residentBytes(): Long = buckets.values.sumOf { it.estimatedBytes.toLong() }

    private val buckets = LinkedHashMap<String, SessionBucket>()
    private var accountScope: String = ""
    private var foregroundAlbumId: String? = null

    private object CachePolicy {
        const val MAX_RESIDENT_BUCKETS: Int = 24
        const val MAX_RESIDENT_BYTES_ESTIMATE: Int = 32 * 1024 * 1024
        const val ENTRY_BYTES: Int = 512
    }

    companion object {
        /**
         * A count of 0 gives 512 bytes and a count of 100 gives 51,200 bytes.
         */
        fun estimateBytes(photoCount: Int): Int = (photoCount.coerceAtLeast(0) * CachePolicy.ENTRY_BYTES).coerceAtLeast(CachePolicy.ENTRY_BYTES)
    }
}
