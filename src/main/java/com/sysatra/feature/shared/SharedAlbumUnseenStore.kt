/*
 * Persists unseen-contribution state for shared albums in one Preferences DataStore: a last-seen
 * instant per album, plus a single JSON map from album id to stored rows. The register methods
 * turn incoming photos or contributions into (fingerprint, contributor, instant) triples, and
 * registerItemEntries adds only fingerprints that are new and belong to other contributors.
 * pruneItems, reconcileActiveAlbums and purgeAlbum remove rows. The read methods combine the rows
 * with last-seen and a 14-day window to return counts, ordered ids or a global flag. Every write
 * increments revision so observers can query again.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.AlbumContributionDto
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.SharedAlbumPhotoDto
import com.sysatra.core.model.effectiveAddedAt
import com.sysatra.core.model.effectiveContributorId
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate gives one DataStore per process for this file name, shared by the last-seen keys
 * and the items key.
 */
internal val Context.sharedAlbumUnseenDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "sysatra_shared_album_unseen")

/**
 * Tracks per-album "last viewed" timestamps and unseen contribution fingerprints for shared
 * albums. Counts are dedup-by-fingerprint and only include items from other contributors.
 */
@Singleton
class SharedAlbumUnseenStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // ignoreUnknownKeys lets stored JSON that has extra fields still decode instead of falling
    // back to an empty map.
    private val json = Json { ignoreUnknownKeys = true }
    // The value under this key is the whole album-to-rows map encoded as one JSON string, so every
    // change rewrites all albums.
    private val itemsStorageKey = stringPreferencesKey("items_by_album_v2")
    private val _revision = MutableStateFlow(0)
    // Serializes the read-modify-write of the items map in registerItemEntries,
    // reconcileActiveAlbums and purgeAlbum.
    private val itemsMutex = Mutex()

    /** Bumped whenever persisted unseen data changes. */
    val revision: StateFlow<Int> = _revision.asStateFlow()

    // A stored string that cannot be parsed returns null, and callers then treat the album as
    // never seen.
    suspend fun getLastSeen(albumId: String): Instant? {
        val raw = context.sharedAlbumUnseenDataStore.data.first()[lastSeenKey(albumId)]
            ?: return null
        return runCatching { Instant.parse(raw) }.getOrNull()
    }

    // Instant.toString writes ISO-8601, which Instant.parse in getLastSeen reads back.
    suspend fun markSeen(albumId: String, at: Instant = Instant.now()) {
        context.sharedAlbumUnseenDataStore.edit { prefs ->
            prefs[lastSeenKey(albumId)] = at.toString()
        }
        bumpRevision()
    }

    // All albums get the same instant in a single edit transaction. Empty input skips both the
    // edit and the revision bump.
    suspend fun markAllSeen(albumIds: Iterable<String>, at: Instant = Instant.now()) {
        val ids = albumIds.toList()
        if (ids.isEmpty()) return
        context.sharedAlbumUnseenDataStore.edit { prefs ->
            ids.forEach { albumId ->
                prefs[lastSeenKey(albumId)] = at.toString()
            }
        }
        bumpRevision()
    }

    /**
     * Record remote contributions observed during sync.
     */
    suspend fun registerItems(
        albumId: String,
        photos: List<SharedAlbumPhotoDto>,
        currentUserId: String? = null,
    ) {
        if (photos.isEmpty()) return
        // Photos whose addedAt fails to parse are dropped. The triple order matches the
        // destructuring in registerItemEntries.
        val entries = photos.mapNotNull { photo ->
            val addedAt = runCatching { Instant.parse(photo.addedAt) }.getOrNull()
                ?: return@mapNotNull null
            Triple(photo.fingerprintId, photo.contributorId, addedAt)
        }
        registerItemEntries(albumId, entries, currentUserId)
    }

    /**
     * Record from [com.sysatra.core.model.AlbumContributionDto] rows.
     */
    suspend fun registerContributions(
        albumId: String,
        contributions: List<AlbumContributionDto>,
        currentUserId: String? = null,
    ) {
        if (contributions.isEmpty()) return
        // Same mapping as registerItems: rows with an unparseable addedAt are skipped.
        val entries = contributions.mapNotNull { photo ->
            val addedAt = runCatching { Instant.parse(photo.addedAt) }.getOrNull()
                ?: return@mapNotNull null
            Triple(photo.fingerprintId, photo.contributorId, addedAt)
        }
        registerItemEntries(albumId, entries, currentUserId)
    }

    /**
     * @param fallbackTimestamp used when a photo's own `addedAt` is missing.
     */
    suspend fun registerAlbumPhotoItems(
        albumId: String,
        photos: List<AlbumPhotoDto>,
        fallbackTimestamp: String,
        currentUserId: String? = null,
    ) {
        if (photos.isEmpty()) return
        val entries = photos.mapNotNull { photo ->
            val addedAt = photo.effectiveAddedAt(fallbackTimestamp)
            // Even after the fallback is applied, a string that Instant.parse rejects drops the
            // photo.
            val instant = runCatching { Instant.parse(addedAt) }.getOrNull() ?: return@mapNotNull null
            Triple(photo.fingerprintId, photo.effectiveContributorId(), instant)
        }
        registerItemEntries(albumId, entries, currentUserId)
    }

    // A row with an unparseable addedAt survives only if its fingerprint is listed. Any other row
    // survives if it is listed or added strictly after protectingAddedAfter. With a null
    // protectingAddedAfter, only listed rows survive.
    suspend fun pruneItems(
        albumId: String,
        keepingFingerprintIds: Set<String>,
        protectingAddedAfter: Instant? = null,
    ) {
        val current = loadItemsByAlbum()
        val items = current[albumId] ?: return
        val kept = items.filter { item ->
            val addedAt = runCatching { Instant.parse(item.addedAt) }.getOrNull()
            if (addedAt == null) {
                item.fingerprintId in keepingFingerprintIds
            } else {
                shouldKeepDuringPrune(
                    fingerprintId = item.fingerprintId,
                    addedAt = addedAt,
                    keeping = keepingFingerprintIds,
                    protectingAddedAfter = protectingAddedAfter,
                )
            }
        }
        // When nothing was removed, the method skips the write and the revision bump.
        if (kept.size == items.size) return
        // The album key is removed rather than stored with an empty list.
        if (kept.isEmpty()) {
            current.remove(albumId)
        } else {
            current[albumId] = kept
        }
        persistItems(current)
    }

    private suspend fun registerItemEntries(
        albumId: String,
        entries: List<Triple<String, String, Instant>>,
        currentUserId: String? = null,
    ) {
        if (entries.isEmpty()) return
        itemsMutex.withLock {
            val current = loadItemsByAlbum()
            val existingItems = current[albumId].orEmpty()
            // Indexing by fingerprint makes a second sighting of the same fingerprint keep its
            // first stored addedAt. Within one batch, the first entry for a fingerprint wins.
            val byFingerprint = existingItems.associateBy { it.fingerprintId }.toMutableMap()
            val lastSeen = getLastSeen(albumId)
            var changed = false
            for ((fingerprintId, contributorId, inferredAt) in entries) {
                // Skips blank contributor ids, and skips the caller's own rows when currentUserId
                // is non-blank.
                if (!shouldIndexUnseenContribution(contributorId, currentUserId)) continue
                if (byFingerprint.containsKey(fingerprintId)) continue
                // A new row landing just before last-seen is nudged past it. Example: lastSeen
                // 12:00:00.000 and raw 11:59:59.500 give a delta of 500 ms, which is under 1000,
                // so the row is stored as 12:00:00.001 and counts as unseen. A raw time of
                // 11:59:58.000 gives 2000 ms and is stored unchanged, so it stays seen.
                val addedAt = addedAtForNewFingerprint(
                    rawAddedAt = inferredAt,
                    lastSeen = lastSeen,
                    isNewFingerprint = true,
                )
                byFingerprint[fingerprintId] = StoredUnseenItem(
                    fingerprintId = fingerprintId,
                    contributorId = contributorId,
                    addedAt = addedAt.toString(),
                )
                changed = true
            }
            // With no new rows, the method persists nothing and bumps no revision.
            if (!changed) return
            // Rows are stored newest first.
            current[albumId] = byFingerprint.values
                .sortedByDescending { Instant.parse(it.addedAt) }
            persistItems(current)
        }
    }

    // Returns 0 when there is no user id. Otherwise it counts rows from others that are after
    // last-seen (EPOCH if unset) and after now minus 14 days. Example: now is day 20, last-seen is
    // day 10, and rows from others are on days 5, 12 and 15; the cutoff is day 6, so the result is
    // 2.
    suspend fun unseenCount(
        albumId: String,
        currentUserId: String?,
        now: Instant = Instant.now(),
    ): Int {
        if (currentUserId.isNullOrBlank()) return 0
        val lastSeen = getLastSeen(albumId)
        val items = loadItemsByAlbum()[albumId].orEmpty().map {
            SharedAlbumUnseenItem(
                contributorId = it.contributorId,
                addedAt = Instant.parse(it.addedAt),
            )
        }
        // Named arguments resolve this call to the top-level unseenCount, which uses its default
        // stale window.
        return unseenCount(
            items = items,
            currentUserId = currentUserId,
            lastSeen = lastSeen,
            now = now,
        )
    }

    /**
     * Fingerprint IDs for fresh unseen contributions from other people (TTL + last-seen).
     */
    suspend fun unseenFingerprintIds(
        albumId: String,
        currentUserId: String?,
        now: Instant = Instant.now(),
    ): List<String> {
        // Applies the same filters as unseenCount, but returns fingerprint ids newest first. It
        // uses the companion's STALE_AFTER_DAYS.
        if (currentUserId.isNullOrBlank()) return emptyList()
        val since = getLastSeen(albumId) ?: Instant.EPOCH
        val cutoff = now.minus(STALE_AFTER_DAYS.toLong(), ChronoUnit.DAYS)
        val items = loadItemsByAlbum()[albumId].orEmpty()
        return items
            .filter { item ->
                item.contributorId != currentUserId &&
                    Instant.parse(item.addedAt).isAfter(since) &&
                    Instant.parse(item.addedAt).isAfter(cutoff)
            }
            .sortedByDescending { Instant.parse(it.addedAt) }
            .map { it.fingerprintId }
    }

    suspend fun hasAnyUnseenGlobally(
        currentUserId: String?,
        now: Instant = Instant.now(),
    ): Boolean {
        if (currentUserId.isNullOrBlank()) return false
        // Only albums with stored rows are checked, and the scan stops at the first album with a
        // positive count.
        return loadItemsByAlbum().keys.any { albumId ->
            unseenCount(albumId = albumId, currentUserId = currentUserId, now = now) > 0
        }
    }

    /** Albums that have unseen badge rows or a persisted last-seen timestamp. */
    suspend fun registeredAlbumIds(): Set<String> {
        val fromItems = loadItemsByAlbum().keys
        val prefs = context.sharedAlbumUnseenDataStore.data.first()
        // Recovers album ids from key names through the last_seen_ prefix that lastSeenKey builds.
        val fromLastSeen = prefs.asMap().keys.mapNotNull { key ->
            if (key.name.startsWith("last_seen_")) key.name.removePrefix("last_seen_") else null
        }
        return fromItems + fromLastSeen
    }

    /** Drops unseen rows and last-seen keys for albums no longer in the active set. */
    suspend fun reconcileActiveAlbums(
        activeAlbumIds: Set<String>,
        allowPurgeAllWhenEmpty: Boolean = false,
    ) {
        // An empty active set removes nothing unless allowPurgeAllWhenEmpty is true.
        if (activeAlbumIds.isEmpty() && !allowPurgeAllWhenEmpty) return
        itemsMutex.withLock {
        val current = loadItemsByAlbum()
        val registered = registeredAlbumIds()
        // Stale albums are those with rows or a last-seen key that are not in the active set.
        val stale = (current.keys + registered) - activeAlbumIds
        if (stale.isEmpty()) return
        var itemsChanged = false
        for (albumId in stale) {
            if (current.remove(albumId) != null) itemsChanged = true
        }
        // One edit transaction rewrites the items JSON, only if a row was removed, and deletes the
        // last-seen keys of the stale albums.
        context.sharedAlbumUnseenDataStore.edit { prefs ->
            if (itemsChanged) {
                if (current.isEmpty()) {
                    prefs.remove(itemsStorageKey)
                } else {
                    prefs[itemsStorageKey] = json.encodeToString(current)
                }
            }
            for (albumId in stale) {
                prefs.remove(lastSeenKey(albumId))
            }
        }
        bumpRevision()
        }
    }

    /** Per-album unseen counts (same rules as [unseenCount]). */
    suspend fun computeCountsForAlbums(
        albumIds: Iterable<String>,
        currentUserId: String?,
        now: Instant = Instant.now(),
    ): Map<String, Int> = albumIds.associateWith { albumId ->
        unseenCount(albumId, currentUserId, now)
    }

    /** Remove all unseen state for an album. */
    suspend fun purgeAlbum(albumId: String) {
        itemsMutex.withLock {
        val current = loadItemsByAlbum()
        val removed = current.remove(albumId) != null
        // When the album has neither rows nor a last-seen key, the method returns without any
        // write.
        if (!removed && context.sharedAlbumUnseenDataStore.data.first()[lastSeenKey(albumId)] == null) {
            return
        }
        // The rows and the last-seen key are removed in two separate edits, and each edit bumps
        // revision.
        persistItems(current)
        context.sharedAlbumUnseenDataStore.edit { prefs ->
            prefs.remove(lastSeenKey(albumId))
        }
        bumpRevision()
        }
    }

    // A missing key or JSON that fails to decode yields an empty mutable map. Callers edit that
    // map and pass it to persistItems.
    private suspend fun loadItemsByAlbum(): MutableMap<String, List<StoredUnseenItem>> {
        val raw = context.sharedAlbumUnseenDataStore.data.first()[itemsStorageKey] ?: return mutableMapOf()
        return runCatching {
            json.decodeFromString<Map<String, List<StoredUnseenItem>>>(raw).toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    // An empty map removes the key instead of storing an empty JSON object.
    private suspend fun persistItems(map: Map<String, List<StoredUnseenItem>>) {
        context.sharedAlbumUnseenDataStore.edit { prefs ->
            if (map.isEmpty()) {
                prefs.remove(itemsStorageKey)
            } else {
                prefs[itemsStorageKey] = json.encodeToString(map)
            }
        }
        bumpRevision()
    }

    private fun bumpRevision() {
        // update increments atomically, so concurrent writers never lose a bump.
        _revision.update { it + 1 }
    }

    // The key format is last_seen_ followed by the album id, and registeredAlbumIds parses this
    // prefix back.
    private fun lastSeenKey(albumId: String) = stringPreferencesKey("last_seen_$albumId")

    // The value is 14, the same as SharedAlbumUnseenDefaults.STALE_AFTER_DAYS, which the top-level
    // unseenCount uses by default.
    companion object {
        /** Items older than this many days no longer count as unseen. */
        const val STALE_AFTER_DAYS = 14
    }
}
