/*
 * Pulls the signed-in user's album membership rows from the server page by page and reconciles
 * them into the local membership table, at most once per bucket while the process lives.
 * scheduleOnceIfNeeded queues the work on the foreground coordinator, picks a bucket and claims it
 * under a mutex before calling rehydrateAll. rehydrateAll first builds an album index from the
 * owned and shared album lists. It uses that index to filter each page by cloud sync rules before
 * the store reconciles the rows. The set of claimed buckets is state shared across calls, guarded
 * by bucketLock and emptied only by clearRehydratedBuckets.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumMembershipReconcileRow
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.filterMembershipRowsForCloudSync
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.hasGrantBasedSharedAccess
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Rehydration for album memberships.
 *
 * Once per family (or, without a family, per user) bucket, pages through the caller's album
 * memberships and reconciles rows into [AlbumMembershipLocalStore].
 *
 * One-shot per bucket is tracked in memory only.
 */
@Singleton
class AlbumMembershipRehydrateService
@Inject
constructor(
    private val repository: SysaTraRepository,
    private val membershipStore: AlbumMembershipLocalStore,
    private val cloudSyncPreferenceStore: AlbumCloudSyncPreferenceStore,
    private val tokenStore: AuthTokenStore,
    private val networkMonitor: NetworkMonitor,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val eventBus: AlbumLifecycleEventBus,
) {
    // Serializes claims, lookups and clears of rehydratedBuckets, which can come from different
    // coroutines.
    private val bucketLock = Mutex()
    private val rehydratedBuckets = mutableSetOf<String>()

    /** Register on [ForegroundWorkKind.AlbumServerSync]; no-ops when already rehydrated for this bucket. */
    fun scheduleOnceIfNeeded() {
        foregroundWorkCoordinator.enqueue(ForegroundWorkKind.AlbumServerSync, fwcSubkey) {
            val familyId = tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() }
            val userId = tokenStore.getUserId()?.takeIf { it.isNotBlank() }
            // Family id is preferred; the user id is the fallback bucket.
            val bucket = familyId ?: userId ?: return@enqueue
            // Checked before claiming, so an offline or signed-out attempt leaves the bucket
            // unclaimed and a later call can try again.
            if (!canRun()) return@enqueue
            val shouldRun =
                bucketLock.withLock {
                    // add returns false when the bucket is already present, so only the first
                    // caller to get here goes on. The claim is made before the work, so a run that
                    // stops early still counts as done for this bucket.
                    rehydratedBuckets.add(bucket)
                }
            if (!shouldRun) return@enqueue
            rehydrateAll()
        }
    }

    /** Reset one-shot tracking. */
    suspend fun clearRehydratedBuckets() {
        bucketLock.withLock { rehydratedBuckets.clear() }
    }

    /**
     * GET all membership rows (paginated) and reconcile into the local table.
     * @return rows upserted across all pages
     */
    suspend fun rehydrateAll(): Int {
        // Checked here as well because rehydrateAll is public and can be called without going
        // through scheduleOnceIfNeeded.
        if (!canRun()) return 0
        val currentUserId = tokenStore.getUserId()
        val albumIndex = loadAlbumIndex()
        val visibilityByAlbumId = albumIndex.visibilityByAlbumId
        val cloudSyncEnabled = cloudSyncPreferenceStore.isEnabled()
        var totalUpserted = 0
        var cursor: String? = null
        do {
            val page =
                try {
                    repository.listMyAlbumMembershipsPage(cursor = cursor)
                } catch (_: Throwable) {
                    // Any failure fetching a page ends paging. Rows from earlier pages stay
                    // reconciled, and their count is still returned.
                    break
                }
            if (page.items.isNotEmpty()) {
                val refs =
                    page.items
                        .filter { it.albumId.isNotBlank() && it.localAssetId.isNotBlank() }
                        .groupBy { it.albumId }
                        .mapValues { (_, rows) ->
                            rows.map {
                                AlbumMembershipReconcileRow(
                                    localAssetId = it.localAssetId,
                                    fingerprintId = it.fingerprintId,
                                )
                            }
                        }
                val filteredRefs =
                    filterMembershipRowsForCloudSync(
                        refs,
                        visibilityByAlbumId,
                        cloudSyncEnabled,
                        albumIndex.grantParticipantAlbumIds,
                    )
                // The store is not called when filtering left nothing for this page.
                val inserted =
                    if (filteredRefs.isEmpty()) {
                        0
                    } else {
                        membershipStore.reconcileMembershipRows(
                            byAlbum = filteredRefs,
                            visibilityByAlbumId = visibilityByAlbumId,
                            currentUserId = currentUserId,
                        )
                    }
                totalUpserted += inserted
                // Emits only when this page changed something, so a run with N changed pages emits
                // N events.
                if (inserted > 0) {
                    eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(""))
                }
            }
            // A blank cursor is treated like null and ends the loop.
            cursor = page.nextCursor?.takeIf { it.isNotBlank() }
        } while (cursor != null)
        return totalUpserted
    }

    // Looks in the same set that scheduleOnceIfNeeded fills, so it answers for whatever key was
    // claimed.
    internal suspend fun hasRehydratedBucket(familyId: String): Boolean =
        bucketLock.withLock { familyId in rehydratedBuckets }

    // Requires both that the device is online and that a non-blank access token is stored.
    private suspend fun canRun(): Boolean {
        if (!networkMonitor.currentIsOnline()) return false
        val token = tokenStore.getAccessToken()
        return !token.isNullOrBlank()
    }

    private suspend fun loadAlbumIndex(): AlbumIndex {
        val visibilityByAlbumId = mutableMapOf<String, String>()
        val grantParticipantAlbumIds = mutableSetOf<String>()

        // Albums with a blank id are skipped. The shared list is ingested after the owned list, so
        // for an id present in both, the shared album's visibility is the one kept.
        fun ingest(album: AlbumDto) {
            if (album.id.isBlank()) return
            visibilityByAlbumId[album.id] = album.visibility
            val privateLikeForCloudOff =
                AlbumCloudSyncScope.needsServerAuthorityWhenSyncOff(
                    visibility = album.visibility,
                    isOwnedByMe = album.isOwnedByMe == true,
                    hasGrantBasedSharedAccess = album.hasGrantBasedSharedAccess(),
                )
            // An album is added only when the scope says it needs server authority with sync off
            // and its visibility is not shared with others.
            if (privateLikeForCloudOff && !AlbumPoliciesDefaults.Visibility.isSharedWithOthers(album.visibility)) {
                grantParticipantAlbumIds.add(album.id)
            }
        }

        // A failure of either list call leaves the index with only what the other call returned.
        // Paging still runs even with an empty index.
        runCatching { repository.listMyAlbums() }.getOrElse { emptyList() }.forEach(::ingest)
        runCatching { repository.listSharedAlbums() }.getOrNull()?.forEach(::ingest)

        return AlbumIndex(
            visibilityByAlbumId = visibilityByAlbumId,
            grantParticipantAlbumIds = grantParticipantAlbumIds,
        )
    }

    private data class AlbumIndex(
        val visibilityByAlbumId: Map<String, String>,
        val grantParticipantAlbumIds: Set<String>,
    )

    companion object {
        /**
         * Paired with ForegroundWorkKind.AlbumServerSync as the key under which the rehydrate work
         * is enqueued.
         */
        internal const val fwcSubkey = "membership-rehydrate"
    }
}
