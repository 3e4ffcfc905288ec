package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.NetworkMonitor
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val networkMonitor: NetworkMonitor,
    private val eventBus: AlbumLifecycleEventBus,
) {
    /**
     * Records local adds that were already uploaded as synced members of the album,
     * stamping each with the fingerprint the caller supplies in [fingerprintByLocalId].
     * In shared albums, ids that are not enrollable only get their fingerprint updated,
     * and are marked synced only when they can never be enrolled.
     * Returns the number of distinct, non-blank ids recorded.
     */
    suspend fun recordOnlineAddsAsSynced(
        albumId: String,
        localAssetIds: List<String>,
        fingerprintByLocalId: Map<String, String>,
    ): Int {
        // Deduplication runs before the blank filter; the returned count is this list's size, not
        // the number of ids marked synced.
        val deduped = localAssetIds.distinct().filter { it.isNotBlank() }
        if (deduped.isEmpty()) return 0
        // Every id is added before any per-id update, so fingerprints and synced marks land on
        // existing members.
        membershipStore.applyAdds(albumId, deduped)
        stampMembershipVisibilityAfterLocalAdd(albumId)
        val isContributor = isContributorAlbum(albumId)
        val isShared = albumIsSharedWithOthers(albumId)
        // Only albums shared with others restrict which ids can be enrolled.
        val enrollable = if (isShared) {
            fingerprintSync.enrollableLocalIds(albumId, deduped).toSet()
        } else {
            deduped.toSet()
        }
        val neverEnrollable = if (isShared) {
            neverEnrollableVideoLocalIds(albumId, deduped)
        } else {
            emptySet()
        }
        for (localId in deduped) {
            // Blank fingerprints become null, so a blank value is never stored or passed to
            // markSynced.
            val fp = fingerprintByLocalId[localId]?.takeIf { it.isNotBlank() }
            when {
                isShared && localId !in enrollable -> {
                    if (!fp.isNullOrBlank()) {
                        membershipStore.updateFingerprint(albumId, localId, fp)
                    }
                    // Ids that can never be enrolled are still marked synced.
                    if (localId in neverEnrollable) {
                        membershipStore.markSynced(albumId, localId, fp)
                    }
                }
                else -> {
                    membershipStore.markSynced(albumId, localId, fp)
                    // Owned albums not shared with others also mark the share image synced.
                    if (!isContributor && !isShared) {
                        membershipStore.markShareImageSynced(albumId, localId)
                    }
                }
            }
        }
        // Trimming runs after every id is marked, so it sees this batch's final membership.
        val trimmed = trimOwnedRollingAfterMembershipChange(albumId)
        eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
        // A flush is scheduled only when trimming removed something and the device is online at
        // that moment.
        if (trimmed > 0 && networkMonitor.currentIsOnline()) {
            scheduleAlbumFlush(albumId)
        }
        if (deduped.isNotEmpty()) {
            enqueuePersonTagsAfterLocalAdd(albumId)
        }
        return deduped.size
    }

}
