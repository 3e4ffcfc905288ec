package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadProgressReporter
import com.sysatra.feature.common.ShareVideoUploadGate
import com.sysatra.feature.common.TransferPauseReason
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumShareImageDrain @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val progressReporter: ShareUploadProgressReporter,
    private val failureLedger: ShareUploadFailureLedger,
) {

    private companion object

    private suspend fun drainPendingShareImages(
        albumId: String,
        familyId: String,
        familyPath: Boolean,
        pendingRows: suspend () -> List<AlbumMembershipLocalRow>,
    ) {
        // Keeps draining rounds as long as the previous round uploaded something.
        while (true) {
            if (!ensureCanRunNetworkUpload(albumId, familyId, familyPath)) return

            val rows = pendingRows()
            if (rows.isEmpty()) return
            val videoLocalIds = fingerprintSync.videoLocalIds(rows.map { it.localAssetId })
            val hardFailed = failureLedger.hardFailedLocalIds()
            // Rows skipped by the video gate or already hard-failed are dropped before this
            // round's uploads.
            val byPhaseGate = rows.filter { row ->
                val isVideo = row.localAssetId in videoLocalIds
                !ShareVideoUploadGate.shouldSkipShareImageUpload(isVideo, row.isShareVideoSynced) &&
                    row.localAssetId !in hardFailed
            }
            // When every pending row is filtered out, stop rather than re-query the same rows.
            if (byPhaseGate.isEmpty()) return

            var uploaded = 0
            for (row in byPhaseGate) {
                // Checked per row, so a network loss mid-round pauses progress instead of failing
                // each remaining upload.
                if (TransferSyncCircuitBreaker.isOpen()) {
                    progressReporter.paused(TransferPauseReason.NetworkUnavailable)
                    return
                }
                // Sharing state is re-read before every row, so an album unshared mid-round stops
                // before its next upload.
                if (!AlbumShareStopGate.stillShareableForDrain(
                        visibility = membershipStore.albumVisibility(albumId),
                        snapshot = detailSnapshotStore.load(albumId),
                        contributeTargetActive = contributeTargetStore.contains(albumId),
                    )
                ) {
                    // A logging failure never prevents the return below.
                    runCatching {
                        Log.i(
                            "shareupload",
                            "drain shareImg STOP unshared album=$albumId localId=${row.localAssetId}",
                        )
                    }
                    return
                }
                if (uploadOne(albumId, row, familyPath)) uploaded++
            }
            // A round that uploads nothing ends the drain; without this, rows that keep failing
            // without reaching the hard-failed ledger would loop forever.
            if (uploaded == 0) return
            byPhaseGate.size
        }
    }

    suspend fun ensureCanRunNetworkUpload(
        albumId: String,
        familyId: String,
        familyPath: Boolean = false,
    ): Boolean {
        if (foregroundWorkCoordinator.canRunNetworkUpload) return true

        progressReporter.paused(TransferPauseReason.DeferredByScheduler)
        foregroundWorkCoordinator.enqueue(
            kind = ForegroundWorkKind.ShareImageDrain,
            subjectId = albumId,
            action = {
                if (familyPath) drainFamilyShareImages(albumId, familyId)
                else drainAlbumShareImages(albumId)
            },
        )
        // False tells the caller to stop now; the queued action runs the matching drain later.
        return false
    }
}
