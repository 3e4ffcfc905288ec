package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumContentDedup
import com.sysatra.core.model.SharingAccessError
import com.sysatra.core.network.ApiException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val shareImageDrain: AlbumShareImageDrain,
    private val shareVideoDrain: AlbumShareVideoDrain,
    private val liveMotionDrain: AlbumLiveMotionDrain,
    private val localWipe: SharedAlbumLocalWipe,
) {
    /**
     * Returns false for unhandled API errors and for server results showing no progress or a sync
     * failure.
     */
    private suspend fun flushAdds(
        records: List<AlbumMembershipLocalRow>,
        albumId: String,
        familyId: String,
        viaAlbumContribute: Boolean,
    ): Boolean {
        val localIds = records.map { it.localAssetId }
        fingerprintSync.bindFingerprintsToMembership(albumId, localIds)

        if (viaAlbumContribute) {
            fingerprintSync.syncContributeLocalIds(albumId, localIds)
        }

        // Registration is skipped while the album's flush is cooling down.
        if (isFlushCoolingDown(albumId)) return true

        val sharedAlbum = viaAlbumContribute || albumIsSharedWithOthers(albumId)
        if (sharedAlbum) {
            if (viaAlbumContribute) {
                shareImageDrain.drainShareImagesForAlbum(albumId, familyId)
            } else {
                shareImageDrain.drainFamilyShareImagesForAlbum(albumId, familyId)
            }
            shareVideoDrain.drainShareVideosForAlbum(albumId, familyId)
            liveMotionDrain.drainLiveMotionForAlbum(albumId, familyId)
        }

        // Only rows whose assets can be enrolled are flushed.
        val enrollable = fingerprintSync.enrollableLocalIds(albumId, records.map { it.localAssetId }).toSet()
        val ready = records.filter { it.localAssetId in enrollable }
        settleNeverEnrollablePendingVideos(albumId)

        if (ready.isEmpty()) return true

        val readyLocalIds = ready.map { it.localAssetId }
        val alive = fingerprintSync.aliveLocalAssetIds()
        // None of the ready assets exist locally any more.
        if (readyLocalIds.none { it in alive }) {
            // Pruning happens only when no ready asset is alive. If nothing was pruned, the flush
            // continues.
            if (membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0) return true
        }

        fingerprintSync.syncLocalIds(readyLocalIds)
        if (viaAlbumContribute) {
            fingerprintSync.syncContributeLocalIds(albumId, readyLocalIds)
        }

        val localFingerprints = fingerprintSync.fingerprintIdsForLocalIds(readyLocalIds)
        val syncedFingerprints = membershipStore.syncedFingerprintIds(albumId)
        val fingerprintIds = mutableListOf<String>()
        val pushLocalIds = mutableListOf<String>()
        val unconfirmed = mutableListOf<String>()
        // Pick one new fingerprint per row; rows without a fingerprint still need indexing.
        for (row in ready) {
            // Lookup order is the stored membership fingerprint, then the freshly computed one,
            // then the row's own. A blank value counts as missing.
            val fingerprintId = membershipStore.fingerprintId(albumId, row.localAssetId)
                ?: localFingerprints[row.localAssetId]
                ?: row.fingerprintId.ifBlank { null }
            if (!fingerprintId.isNullOrBlank()) {
                // Only the first row per fingerprint is pushed, and only if the album has not
                // synced it yet. Two rows sharing fingerprint F push one id, and the other row
                // stays pending.
                if (fingerprintId !in syncedFingerprints && fingerprintId !in fingerprintIds) {
                    fingerprintIds.add(fingerprintId)
                    pushLocalIds.add(row.localAssetId)
                    membershipStore.updateFingerprint(albumId, row.localAssetId, fingerprintId)
                }
            } else {
                unconfirmed.add(row.localAssetId)
            }
        }
        emitUnconfirmedNeedIndexing(albumId, unconfirmed)

        if (fingerprintIds.isEmpty()) {
            // True if stale rows were pruned, or if some ready row had a fingerprint that was
            // merely already synced or duplicated.
            return membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0 ||
                ready.any { localFingerprints.containsKey(it.localAssetId) }
        }

        var skipped = emptySet<String>()
        val sharedWithOthers = !viaAlbumContribute && albumIsSharedWithOthers(albumId)
        if (viaAlbumContribute || sharedWithOthers) {
            // The synced sets read below reflect whatever these drains just uploaded.
            if (viaAlbumContribute) {
                shareImageDrain.drainShareImagesForAlbum(albumId, familyId)
            } else {
                shareImageDrain.drainFamilyShareImagesForAlbum(albumId, familyId)
            }
            shareVideoDrain.drainShareVideosForAlbum(albumId, familyId)
            liveMotionDrain.drainLiveMotionForAlbum(albumId, familyId)

            val imageSynced = membershipStore.shareImageSyncedLocalIds(albumId, pushLocalIds)
            val videoLocalIds = fingerprintSync.videoLocalIds(pushLocalIds)
            val videoSynced = membershipStore.shareVideoSyncedLocalIds(albumId, videoLocalIds)
            val keptFingerprintIds = mutableListOf<String>()
            val keptLocalIds = mutableListOf<String>()
            // Keep only rows whose image, and video if it has one, is already synced.
            for ((fingerprintId, localId) in fingerprintIds.zip(pushLocalIds)) {
                if (localId in imageSynced && (localId !in videoLocalIds || localId in videoSynced)) {
                    keptFingerprintIds.add(fingerprintId)
                    keptLocalIds.add(localId)
                } else {
                    skipped = skipped + localId
                }
            }
            // The lists are refilled in place so the server call and marking below see only rows
            // whose media is synced.
            fingerprintIds.clear()
            fingerprintIds.addAll(keptFingerprintIds)
            pushLocalIds.clear()
            pushLocalIds.addAll(keptLocalIds)
        }

        if (fingerprintIds.isEmpty()) {
            val result = FlushAddResult(0, 0, 0, skipped.size, unconfirmed.size)
            // Media still uploading or rows awaiting indexing count as handled for now.
            if (result.imageNotReady > 0 || result.unconfirmed > 0) return true
            return membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0
        }

        // With cloud sync off, rows stay pending but keep the fingerprints recorded above.
        if (!shouldSyncAlbumMembershipToCloud(albumId)) return true

        val addResult = try {
            registerOnServer(albumId, fingerprintIds, viaAlbumContribute, skipped.size, pushLocalIds.toList(), familyId)
        } catch (e: ApiException) {
            if (!viaAlbumContribute && e.code == 404) {
                // A 404 on the family path retries the whole flush as a contribution. The retry
                // passes viaAlbumContribute = true, so this branch cannot recur.
                return flushAdds(records, albumId, familyId, true)
            }
            if (!viaAlbumContribute && e.code == 422 && sharedWithOthers) {
                return resolveSharedAddUnprocessable(
                    albumId, viaAlbumContribute, fingerprintIds, pushLocalIds, localFingerprints, skipped, e,
                )
            }
            val accessError = SharingAccessError.map(e.code, e.message)
            val albumGone = viaAlbumContribute && e.code == 404
            // Errors are reported as failure unless this is a contribution and either the album
            // returned 404 or the code maps to an access error. Only those cases clear local
            // state.
            if (!albumGone && (!viaAlbumContribute || accessError == null)) return false
            membershipStore.purgeOrphanContributorAlbum(albumId)
            if (accessError != null) {
                localWipe.purge(albumId, accessError, detailSnapshotStore.lastTitle(albumId))
            }
            return true
        }

        clearUnreadyShareVideos(albumId, addResult.unreadyVideoLocalIds)

        if (addResult.added > 0 || addResult.alreadyInAlbum > 0) {
            if (viaAlbumContribute) {
                contributeTargetStore.mark(albumId)
            }
            // Pending rows whose content the album already holds are removed.
            val ghostLocalIds = AlbumContentDedup.ghostPendingLocalIds(
                pushLocalIds.map { localId ->
                    localId to (membershipStore.fingerprintId(albumId, localId) ?: localFingerprints[localId])
                },
                addResult.alreadyInAlbumItems,
            ).toSet()
            if (ghostLocalIds.isNotEmpty()) {
                membershipStore.applyRemoves(albumId, ghostLocalIds.toList())
            }
            for (localId in pushLocalIds) {
                // Skipped, ghost and unready-video rows are left unsynced so a later flush retries
                // them.
                if (localId in skipped || localId in ghostLocalIds) continue
                if (localId in addResult.unreadyVideoLocalIds) continue
                val fingerprintId = membershipStore.fingerprintId(albumId, localId) ?: localFingerprints[localId]
                membershipStore.markSynced(albumId, localId, fingerprintId)
                // No share drain runs for a private album, so its image is marked synced here.
                if (!viaAlbumContribute && !sharedWithOthers) {
                    membershipStore.markShareImageSynced(albumId, localId)
                }
            }
        }

        val anyAccepted = addResult.added > 0 || addResult.alreadyInAlbum > 0
        val progressed = anyAccepted || addResult.imageNotReady > 0
        if (addResult.added == 0 && addResult.alreadyInAlbum == 0 && addResult.imageNotReady == 0) {
            if (membershipStore.pruneUnflushablePendingMemberships(albumId, alive) > 0) return true
        }
        // Success needs the server to accept something, or report an image not ready, with no sync
        // failures.
        return progressed && addResult.syncFailed == 0
    }

}
