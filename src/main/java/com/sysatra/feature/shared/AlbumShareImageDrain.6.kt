package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.feature.common.ShareUploadFailureLedger
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumShareImageDrain @Inject constructor(
    internal val membershipStore: AlbumMembershipLocalStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val albumSyncService: Lazy<AlbumSyncService>,
    private val failureLedger: ShareUploadFailureLedger,
) {
    private companion object

    /**
     * Reconciles the share images of one album that the failure ledger recorded as hard-failed.
     *
     * Candidates come from [AlbumMembershipLocalStore.shareImageHardFailedMemberships], restricted to the
     * local ids the ledger recorded as hard-failed and to alive local assets ([aliveLocalIds], or the ones
     * [AlbumFlushFingerprintSync] reports when none are given). A candidate already marked synced only has its
     * ledger entry cleared. Every other candidate with a fingerprint is probed ([probe], or
     * `probeShareAlreadyPresent` by default); a confirmed one is marked synced, cleared from the ledger and the
     * album flush is nudged. A probe that throws is logged and counts as not present.
     *
     * Returns the number of candidates converged in this call.
     */
    suspend fun reconcileHardFailedShareImagesForAlbum(
        albumId: String,
        aliveLocalIds: Set<String>? = null,
        probe: (suspend (String, String) -> Boolean)? = null,
    ): Int {
        if (!canDrain()) return 0
        if (!isContributorAlbum(albumId)) return 0
        val hardFailed = failureLedger.hardFailedLocalIds()
        // Returning here skips fetching alive ids when the ledger holds nothing.
        if (hardFailed.isEmpty()) return 0
        // Only null falls back to the fingerprint sync; an empty set is used as given.
        val alive = aliveLocalIds ?: fingerprintSync.aliveLocalAssetIds()
        val candidates = membershipStore.shareImageHardFailedMemberships(albumId, hardFailed, alive, true)
        if (candidates.isEmpty()) {
            // Log the hard-failed ids when none of them matched a candidate row.
            if (hardFailed.isNotEmpty()) {
                // Wrapped so a logging failure cannot abort the reconcile.
                runCatching {
                    android.util.Log.i(
                        "shareupload",
                        "shareImg reconcile NO-CANDIDATE album=$albumId hardFailed=${hardFailed.sorted().joinToString(",")}",
                    )
                }
            }
            return 0
        }

        val checkProbe: suspend (String, String) -> Boolean =
            probe ?: { id, fp -> probeShareAlreadyPresent(id, fp, false) }
        var converged = 0
        for (row in candidates) {
            val fp = row.fingerprintId
            // Checked before the synced flag, so a synced row with a blank fingerprint keeps its
            // ledger entry and is not counted.
            if (fp.isBlank()) continue // nothing to probe yet
            val localId = row.localAssetId
            // A share image already marked synced has converged: clear its ledger entry and count it.
            if (row.isShareImageSynced) {
                failureLedger.clear(localId)
                converged++
                continue
            }
            // A throwing probe leaves the row unsynced and in the ledger, and the loop moves on to
            // the next candidate.
            val ok = try {
                checkProbe(albumId, fp)
            } catch (t: Throwable) {
                runCatching { android.util.Log.i("shareupload", "shareImg reconcile probe failed album=$albumId localId=$localId err=$t") }
                false
            }
            if (ok) {
                membershipStore.markShareImageSynced(albumId, localId)
                failureLedger.clear(localId)
                // The lazy service is resolved only once a probe confirms a share image.
                albumSyncService.get().nudgePendingFlushAfterShareUpload(albumId, listOf(localId))
                converged++
                runCatching { android.util.Log.i("shareupload", "shareImg reconcile CONVERGED album=$albumId localId=$localId") }
            }
        }
        // Counts both rows found already synced and rows confirmed by the probe.
        return converged
    }
}
