package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.ShareUploadErrorClassifier
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadProgressReporter
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import dagger.Lazy
import javax.inject.Singleton

@Singleton
class AlbumShareImageDrain(
    private val repository: SysaTraRepository,
    internal val membershipStore: AlbumMembershipLocalStore,
    private val albumSyncService: Lazy<AlbumSyncService>,
    private val progressReporter: ShareUploadProgressReporter,
    private val failureLedger: ShareUploadFailureLedger,
) {
    private companion object

    /**
     * When the server rejects the upload because only the original uploader may upload the
     * share image, checks whether the image is already present and, if so, treats it as synced.
     */
    private suspend fun tryConvergeOnlyUploader(
        albumId: String,
        localId: String,
        fingerprintId: String,
        familyPath: Boolean,
        error: Throwable,
    ): Boolean {
        if (!ShareUploadErrorClassifier.isOnlyUploaderMayUploadShareImage(error)) return false
        // Converges only when the probe confirms the image is on the server; a failed probe reads
        // as absent, so the rejection stays unresolved.
        if (!probeShareAlreadyPresent(albumId, fingerprintId, familyPath)) return false
        Log.i("shareupload", "drain shareImg ONLY-UPLOADER CONVERGED album=$albumId localId=$localId")
        markShareImageConverged(albumId, localId)
        return true
    }

    private suspend fun markShareImageConverged(
        albumId: String,
        localId: String,
        notifyFlush: Boolean = true,
        reportProgress: Boolean = true,
    ) {
        membershipStore.markShareImageSynced(albumId, localId)
        failureLedger.clear(localId)
        if (notifyFlush) {
            albumSyncService.get().nudgePendingFlushAfterShareUpload(albumId, listOf(localId))
        }
        // Success is recorded even when progress reporting is turned off.
        TransferSyncCircuitBreaker.recordSuccess()
        // Callers passing reportProgress = false get every step except the progress report.
        if (!reportProgress) return
        progressReporter.uploaded(localId)
    }

    private suspend fun adoptCanonicalFingerprint(albumId: String, localId: String, canonicalId: String?) {
        // A null or blank canonical id leaves the stored fingerprint unchanged.
        val canonical = canonicalId?.takeIf { !it.isBlank() } ?: return
        val current = membershipStore.fingerprintId(albumId, localId)
        // Skips the store write when the fingerprint already matches.
        if (current == canonical) return
        membershipStore.updateFingerprint(albumId, localId, canonical)
        // The store is already updated, so a logging failure must not surface as an error here.
        runCatching {
            Log.i("shareupload", "shareImg canonical album=$albumId localId=$localId from=$current to=$canonical")
        }
    }

    /** Returns true when the server already holds the share image; any failure counts as absent. */
    private suspend fun probeShareAlreadyPresent(
        albumId: String,
        fingerprintId: String,
        familyPath: Boolean,
    ): Boolean =
        runCatching {
            // The family probe is keyed by fingerprint alone; the contribute probe also needs the
            // album.
            val present = if (familyPath) {
                repository.probeFamilyShareUploadAlreadyPresent(fingerprintId)
            } else {
                repository.probeContributeShareUploadAlreadyPresent(albumId, fingerprintId)
            }
            if (present) {
                Log.i("shareupload", "shareImg probe SKIP-PUT album=$albumId fpId=$fingerprintId")
            }
            present
        }.getOrElse { e ->
            Log.i("shareupload", "shareImg probe failed album=$albumId fpId=$fingerprintId err=$e")
            false
        }

    private fun noteTransientFailureForCircuit(error: Throwable) {
        // Permanent errors are not counted, so only transient failures move the circuit breaker.
        if (ShareUploadErrorClassifier.isPermanent(error)) return
        TransferSyncCircuitBreaker.recordTransientFailure()
    }
}
