package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Coordinates pending album membership work and the album flushes that push it.
 */
@Singleton
class AlbumSyncService @Inject constructor(
    private val tokenStore: AuthTokenStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val shareImageDrain: AlbumShareImageDrain,
    private val shareVideoDrain: AlbumShareVideoDrain,
    private val liveMotionDrain: AlbumLiveMotionDrain,
) {
    /** Returns whether any membership, create, delete or share upload work is still pending. */
    suspend fun hasPendingFlushWork(): Boolean {
        // Without a cache bucket this returns false before checking the share, video and live
        // motion drains, so their pending uploads are not reported.
        val bucket = resolveCacheBucket() ?: return false
        // The `||` chain stops at the first pending source, so later stores and drains are not
        // queried.
        return membershipStore.pendingAlbumIds().any { hasOutboundMembershipFlushWork(it) } ||
            pendingDeleteStore.pendingDeletes(bucket).isNotEmpty() ||
            pendingCreateStore.flushableCreates(bucket).isNotEmpty() ||
            shareImageDrain.hasPendingShareUploads() ||
            shareVideoDrain.hasPendingShareVideoUploads() ||
            liveMotionDrain.hasPendingLiveMotionUploads()
    }

    suspend fun hasOutboundMembershipFlushWork(albumId: String): Boolean {
        val records = membershipStore.pendingRecords(albumId)
        val hasPendingRemove = records.any { it.parsedSyncState == AlbumMembershipSyncState.PendingRemove }
        // One pending remove is enough, with no enrollment check.
        if (hasPendingRemove) return true
        val pendingAddLocalIds =
            records
                .asSequence()
                .filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
                .map { it.localAssetId }
                .toList()
        // Pending adds count as work only when they have enrollable ids, so adds with no
        // enrollable ids alone report nothing to flush.
        return fingerprintSync.enrollableLocalIds(albumId, pendingAddLocalIds).isNotEmpty()
    }

    suspend fun outboundPendingAddLocalIds(albumId: String): Set<String> {
        val pendingAddLocalIds: List<String> = membershipStore.pendingAddLocalIds(albumId).toList()
        return fingerprintSync.enrollableLocalIds(albumId, pendingAddLocalIds).toSet()
    }

    /**
     * Flushes the album when any of the given local ids still has a pending add, unless flushing
     * is not allowed or the album is cooling down.
     */
    suspend fun nudgePendingFlushAfterShareUpload(
        albumId: String,
        localIds: List<String>,
    ) {
        // A blank album id or an empty list returns before any store read or flush check.
        if (albumId.isBlank() || localIds.isEmpty()) return
        if (!canFlush()) return
        if (isFlushCoolingDown(albumId)) return
        val ids = localIds.toSet()
        val records = membershipStore.pendingRecords(albumId)
        val relevant =
            records.any { row ->
                row.parsedSyncState == AlbumMembershipSyncState.PendingAdd &&
                    ids.contains(row.localAssetId)
            }
        if (!relevant) return
        // A missing family passes a null id straight to `flushAlbum`.
        flushAlbum(
            albumId,
            tokenStore.getFamily()?.id,
        )
    }

}
