package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.NetworkMonitor
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val networkMonitor: NetworkMonitor,
    private val rollingFifoEnforcer: AlbumRollingFifoEnforcer,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    private val albumRejectionStore: AlbumRejectionStore,
) {
    /**
     * Records the content fingerprints of local assets removed from an album as rejections,
     * so they are not collected into it again.
     */
    private suspend fun markRejectionsForRemoved(albumId: String, localAssetIds: List<String>) {
        if (albumId.isBlank() || localAssetIds.isEmpty()) return
        // Gate: only albums with event auto-collect settings.
        if (eventAutoCollectSettingsStore.load(albumId) == null) return
        // If no fingerprints resolve for the given ids, no rejection is recorded.
        val toReject = fingerprintSync.contentFingerprintIds(localAssetIds)
        if (toReject.isNotEmpty()) {
            albumRejectionStore.mark(albumId, toReject)
        }
    }

    private suspend fun trimOwnedRollingAfterMembershipChange(albumId: String): Int =
        rollingFifoEnforcer.trimIfNeeded(albumId)

    private suspend fun stampMembershipVisibilityAfterLocalAdd(albumId: String) {
        if (albumId.isBlank()) return
        // A blank visibility counts as absent. The snapshot value wins, then the stored one; if
        // both are missing or blank, nothing is written.
        val fromSnapshot = detailSnapshotStore.load(albumId)?.visibility?.takeIf { it.isNotBlank() }
        val resolved = fromSnapshot
            ?: membershipStore.albumVisibility(albumId)?.takeIf { it.isNotBlank() }
            ?: return
        membershipStore.setAlbumVisibility(albumId, resolved)
    }

    /**
     * Re-queues synced membership rows the server no longer lists, for albums created by the
     * current user and shared with others. Returns the number of requeued rows.
     */
    suspend fun healOwnerSharedMembershipGaps(
        albumId: String,
        serverFingerprintIds: Set<String>,
        serverLocalAssetIds: Set<String>,
    ): Int {
        if (albumId.isBlank()) return 0
        // While offline, the heal returns 0 without touching any membership rows.
        if (!networkMonitor.currentIsOnline()) return 0
        if (!albumIsSharedWithOthers(albumId)) return 0
        if (isContributorAlbum(albumId)) return 0
        // Only albums created by the current user are healed; an unknown snapshot is let through.
        val snapshot = detailSnapshotStore.load(albumId)
        // A missing snapshot does not stop the heal; only a snapshot that says another user
        // created the album does.
        if (snapshot != null && !snapshot.createdByCurrentUser) return 0
        // Settling first turns pending never-enrollable videos into synced rows before the requeue
        // runs, and the same local-only set is passed along so the log can report them as kept.
        settleNeverEnrollablePendingVideos(albumId)
        val localOnlyVideos = neverEnrollableVideoLocalIds(albumId)
        val missing = membershipStore.requeueSyncedMissingFromServer(
            albumId,
            serverFingerprintIds,
            serverLocalAssetIds,
            localOnlyVideos,
        )
        // When nothing was requeued, no share-image flags are cleared and no flush is scheduled.
        if (missing.isEmpty()) return 0
        membershipStore.clearShareImageSynced(albumId, missing)
        // Logging is wrapped so a throw from Log cannot skip the flush scheduling below after the
        // store has already changed.
        runCatching {
            Log.i(
                "AlbumSync",
                "healOwnerSharedGaps album=$albumId requeued=${missing.size} keptLocalOnlyVideos=${localOnlyVideos.size}",
            )
        }
        scheduleAlbumFlush(albumId)
        return missing.size
    }

    /**
     * Marks pending video adds that can never be enrolled as synced, keeping their stored
     * fingerprint. Returns the number of settled rows.
     */
    suspend fun settleNeverEnrollablePendingVideos(albumId: String): Int {
        if (albumId.isBlank()) return 0
        val pending = membershipStore.pendingAddLocalIds(albumId)
        if (pending.isEmpty()) return 0
        val neverEnrollable = neverEnrollableVideoLocalIds(albumId, pending)
        if (neverEnrollable.isEmpty()) return 0
        var settled = 0
        for (localId in neverEnrollable) {
            val fingerprintId = membershipStore.fingerprintId(albumId, localId)
            membershipStore.markSynced(albumId, localId, fingerprintId)
            settled++
        }
        if (settled > 0) {
            runCatching {
                Log.i("AlbumSync", "settleLocalOnlyVideos album=$albumId count=$settled")
            }
        }
        return settled
    }
}
