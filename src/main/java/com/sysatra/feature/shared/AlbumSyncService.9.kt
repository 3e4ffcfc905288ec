package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumContentDedup
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ShareVideoContract
import javax.inject.Singleton

@Singleton
class AlbumSyncService(
    private val membershipStore: AlbumMembershipLocalStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val networkMonitor: NetworkMonitor,
    private val eventBus: AlbumLifecycleEventBus,
) {
    /**
     * Adds the confirmed local assets to the album membership, skipping content already in the
     * album, then stamps visibility, trims rolling membership, emits [AlbumLifecycleEvent.PhotosChanged]
     * and finally enqueues person tags ([enqueuePersonTagsAfterLocalAdd]).
     */
    suspend fun enqueueLocalAddWithResult(
        albumId: String,
        localAssetIds: List<String>,
        existingFingerprintIds: Set<String>,
        rememberUnindexedForContinuation: Boolean,
    ): EnqueueLocalAddResult {
        if (localAssetIds.isEmpty()) {
            // Empty input emits nothing and touches no store.
            return EnqueueLocalAddResult(0, 0, 0)
        }
        val (confirmedIds, unconfirmedIds) = partitionConfirmedLocalIds(localAssetIds)
        // Unconfirmed ids are never added here; they are only reported for indexing and returned
        // in the result.
        emitUnconfirmedNeedIndexing(
            albumId = albumId,
            localAssetIds = unconfirmedIds,
            rememberForManualEnroll = rememberUnindexedForContinuation,
        )
        val alreadyInAlbumIds = mutableListOf<String>()
        // With no existing fingerprints the dedup lookup is skipped, every confirmed id is
        // attempted and alreadyInAlbumIds stays empty.
        val idsToAdd = if (existingFingerprintIds.isEmpty()) {
            confirmedIds
        } else {
            val visibleLocalIds = membershipStore.visibleLocalIds(albumId)
            val fingerprintByLocalId = fingerprintSync.fingerprintIdsForLocalIds(confirmedIds)
            confirmedIds.filter { localId ->
                val fingerprintId = fingerprintByLocalId[localId]
                val alreadyInAlbum = AlbumContentDedup.isAlreadyInAlbum(
                    fingerprintId,
                    localId,
                    visibleLocalIds,
                    existingFingerprintIds,
                )
                if (alreadyInAlbum) {
                    alreadyInAlbumIds.add(localId)
                }
                !alreadyInAlbum
            }
        }
        val videoLocalIdsToAdd = fingerprintSync.videoLocalIds(idsToAdd)
        val added = if (idsToAdd.isNotEmpty()) {
            membershipStore.applyAdds(albumId, idsToAdd).also {
                stampMembershipVisibilityAfterLocalAdd(albumId)
            }
        } else {
            0
        }
        // Trimming runs whenever ids were attempted, even if added is 0, and its count alone can
        // trigger the change event.
        val rollingAdded = if (idsToAdd.isNotEmpty()) {
            trimOwnedRollingAfterMembershipChange(albumId)
        } else {
            0
        }
        if (added > 0 || rollingAdded > 0) {
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            // Offline, no flush is scheduled here.
            if (networkMonitor.currentIsOnline()) scheduleAlbumFlush(albumId)
        }
        // Count the videos among the added ids, then those whose duration stays within the share cap.
        val videosAdded = if (added > 0 && videoLocalIdsToAdd.isNotEmpty()) {
            // applyAdds may add fewer than idsToAdd, so the video count is capped at added; three
            // videos passed with added = 2 gives 2.
            minOf(idsToAdd.count { it in videoLocalIdsToAdd }, added)
        } else {
            0
        }
        val videosUnderCap = if (videosAdded <= 0) {
            0
        } else {
            val durationMsByLocalId = fingerprintSync.durationMsByLocalId(videoLocalIdsToAdd)
            val qualifying = videoLocalIdsToAdd.count { id ->
                !ShareVideoContract.durationExceedsCapMs(durationMsByLocalId[id] ?: 0L)
            }
            // qualifying counts every video in idsToAdd, not only the ones actually added, so it
            // is capped at videosAdded.
            minOf(qualifying, videosAdded)
        }
        if (added > 0) {
            enqueuePersonTagsAfterLocalAdd(albumId)
        }
        return EnqueueLocalAddResult(
            added,
            unconfirmedIds.size,
            0,
            videosAdded,
            videosUnderCap,
            alreadyInAlbumIds.size,
            unconfirmedIds,
        )
    }

    suspend fun enqueueLocalRemove(albumId: String, localAssetIds: List<String>): Int {
        // Rejections are recorded before the membership is changed.
        markRejectionsForRemoved(albumId, localAssetIds)
        val added = membershipStore.applyRemoves(albumId, localAssetIds)
        // Only an actual membership change emits an event or schedules a flush.
        if (added > 0) {
            eventBus.tryEmit(AlbumLifecycleEvent.PhotosChanged(albumId))
            if (networkMonitor.currentIsOnline()) scheduleAlbumFlush(albumId)
        }
        return added
    }

}
