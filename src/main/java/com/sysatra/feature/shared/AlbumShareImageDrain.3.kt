package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Binds fingerprints for an album's memberships, then drains the share images that are
 * still pending (album path) or unsynced (family path).
 */
@Singleton
class AlbumShareImageDrain @Inject constructor(
    internal val membershipStore: AlbumMembershipLocalStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
) {
    internal suspend fun drainShareImagesForAlbumInternal(albumId: String, familyId: String) {
        val localIds = membershipStore.rowsFor(albumId).map { it.localAssetId }
        // Binding runs first, so the drain reads memberships whose fingerprints are already bound.
        fingerprintSync.bindFingerprintsToMembership(albumId, localIds)
        // Rows come from a lambda, so each query runs only when the drain calls it, capped at 100
        // rows.
        drainPendingShareImages(
            albumId = albumId,
            familyId = familyId,
            familyPath = false,
            pendingRows = { membershipStore.shareImagePendingMemberships(albumId = albumId, limit = 100, grantSet = true) },
        )
        // Only the album path reconciles hard failures, and only after its drain.
        reconcileHardFailedShareImagesForAlbum(albumId)
    }

    internal suspend fun drainFamilyShareImagesForAlbumInternal(albumId: String, familyId: String) {
        fingerprintSync.bindFingerprintsToMembership(
            albumId,
            membershipStore.rowsFor(albumId).map { it.localAssetId },
        )
        // Read before pruning, so just-rebound assets are kept even when not alive.
        val (rebindLocals, rebindFps) = fingerprintSync.rebindInputsForAlbum(albumId)
        // Memberships are kept only for local assets that are still alive or were just rebound.
        membershipStore.pruneDeadLocalMemberships(
            albumId,
            fingerprintSync.aliveLocalAssetIds() + rebindLocals,
            rebindFps,
        )
        drainPendingShareImages(
            albumId = albumId,
            familyId = familyId,
            familyPath = true,
            pendingRows = { membershipStore.shareImageUnsyncedMemberships(albumId = albumId, limit = 100) },
        )
    }
}
