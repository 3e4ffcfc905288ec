/*
 * Caches each album's person-filter cluster index and options with local and server-tag
 * fingerprints, so a lookup misses once the album's data changes. Callers take a token from
 * beginRound, compute, then commit; the commit is refused if a newer round started or the album
 * was invalidated or evicted meanwhile. Hits and commits re-insert into the map, keeping it in
 * least-recently-used order for eviction. All state sits under the instance lock and is wiped when
 * the account changes.
 */
package com.sysatra.feature.albums

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resident per-album person filter indices for the album detail viewer.
 * Bounded LRU keeps at most a fixed number of albums' ClusterIndex + option sets.
 */
@Singleton
class AlbumDetailPersonFilterIndexStore @Inject constructor() {
    data class Entry(
        val index: AlbumDetailPersonFilterComputer.ClusterIndex,
        val options: List<AlbumPersonFilterOption>,
        val localFingerprint: Int,
        val serverTagFingerprint: Int,
    )

    data class Stamp(
        val localFingerprint: Int,
        val serverTagFingerprint: Int,
        val hasServerPersonSource: Boolean,
    )

    /**
     * Insertion order doubles as recency: the first key is always the least recently looked up or
     * committed album.
     */
    private val entries = LinkedHashMap<String, Entry>()
    private val roundTokenByAlbumId = mutableMapOf<String, Int>()
    /**
     * Shared across albums and only ever incremented, so a token from an earlier round never
     * equals a later one.
     */
    private var roundTokenCounter = 0
    private var accountScope = ""

    @Synchronized
    fun ensureAccountScope(userId: String) {
        val trimmed = userId.trim()
        if (trimmed.isEmpty()) return
        // Repeated calls with the same id keep the cache; a new id drops every entry and round
        // token.
        if (accountScope == trimmed) return
        accountScope = trimmed
        clearLocked()
    }

    @Synchronized
    fun reset() {
        accountScope = ""
        clearLocked()
    }

    @Synchronized
    fun lookup(albumId: String, stamp: Stamp): Entry? {
        if (albumId.isBlank()) return null
        val e = entries[albumId] ?: return null
        if (e.localFingerprint != stamp.localFingerprint) return null
        // The server fingerprint is compared only when the caller has a server person source;
        // otherwise a differing server stamp still counts as a hit.
        if (stamp.hasServerPersonSource && e.serverTagFingerprint != stamp.serverTagFingerprint) {
            return null
        }
        // Removing and re-adding moves the album to the end, marking it most recently used.
        entries.remove(albumId)
        entries[albumId] = e
        return e
    }

    @Synchronized
    fun beginRound(albumId: String): Int {
        roundTokenCounter += 1
        val token = roundTokenCounter
        roundTokenByAlbumId[albumId] = token
        return token
    }

    @Synchronized
    fun isCurrent(albumId: String, token: Int): Boolean =
        roundTokenByAlbumId[albumId] == token

    fun commit(
        albumId: String,
        token: Int,
        stamp: Stamp,
        index: AlbumDetailPersonFilterComputer.ClusterIndex,
        options: List<AlbumPersonFilterOption>,
    ): Boolean =
        synchronized(this) {
            // Only the latest round started for this album may store its result.
            if (albumId.isBlank() || roundTokenByAlbumId[albumId] != token) {
                return false
            }
            entries.remove(albumId)
            entries[albumId] =
                Entry(
                    index = index,
                    options = options,
                    localFingerprint = stamp.localFingerprint,
                    serverTagFingerprint = stamp.serverTagFingerprint,
                )
            evictIfNeededLocked()
            true
        }

    @Synchronized
    fun invalidate(albumId: String? = null) {
        if (albumId == null) {
            clearLocked()
        } else {
            entries.remove(albumId)
            // Dropping the token makes any in-flight commit for this album fail.
            roundTokenByAlbumId.remove(albumId)
        }
    }

    fun cachedFingerprint(albumId: String): Pair<Int, Int>? =
        synchronized(this) {
            entries[albumId]?.let { it.localFingerprint to it.serverTagFingerprint }
        }

    private fun clearLocked() {
        entries.clear()
        roundTokenByAlbumId.clear()
    }

    private fun evictIfNeededLocked() {
        while (entries.size > MAX_RESIDENT_ALBUMS) {
            // With 24 albums resident, committing a 25th removes the first key and its token, so a
            // late commit for that album returns false.
            val oldestKey = entries.keys.firstOrNull() ?: break
            entries.remove(oldestKey)
            roundTokenByAlbumId.remove(oldestKey)
        }
    }

    private companion object {
        const val MAX_RESIDENT_ALBUMS = 24
    }
}
