package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.feature.common.ShareUploadErrorClassifier
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadProgressReporter
import com.sysatra.feature.common.TransferPauseReason
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumShareImageDrain @Inject constructor(
    private val repository: SysaTraRepository,
    private val membershipStore: AlbumMembershipLocalStore,
    private val shareImageExporter: ShareImageExporter,
    private val progressReporter: ShareUploadProgressReporter,
    private val failureLedger: ShareUploadFailureLedger,
) {

    /**
     * The class is a singleton, so this guard is shared by every caller in the process. Keys are
     * per fingerprint, not per album.
     */
    private val inflight = ShareUploadInflight()

    /**
     * Uploads the share image of one membership row. Unless [skipProbe] is set,
     * first asks the server whether the image is already there and skips the
     * upload if so; otherwise exports the JPEG, encrypts it on-device and
     * uploads the ciphertext.
     *
     * Returns `true` once the image is on the server; skips, pauses and
     * failures return `false`.
     */
    suspend fun uploadOne(
        albumId: String,
        membership: AlbumMembershipLocalRow,
        familyPath: Boolean,
        skipProbe: Boolean = false,
        /**
         * Passed on to [markShareImageConverged].
         */
        notifyFlush: Boolean = true,
        /**
         * When false, `beginUploading` and `clearPaused` are not reported for
         * this image; skips, pauses and failures are reported regardless.
         * Also passed on to [markShareImageConverged].
         */
        reportProgress: Boolean = true,
    ): Boolean {
        // A blank fingerprint returns before any key is taken, and nothing is reported to progress
        // or the ledger.
        val fingerprintId = membership.fingerprintId.takeIf { it.isNotBlank() } ?: return false
        val localId = membership.localAssetId
        // A hard-failed asset is not retried.
        if (failureLedger.isHardFailed(localId)) {
            Log.i("shareupload", "drain shareImg HARD-FAILED-SKIP localId=$localId")
            return false
        }
        val who = if (familyPath) "family" else "contribute"
        // Re-entrancy guard: only one upload per fingerprint at a time.
        val key = "shareimg|$fingerprintId"
        if (!inflight.begin(key)) {
            Log.i("shareupload", "drain $who shareImg INFLIGHT-SKIP fpId=$fingerprintId")
            progressReporter.noteInflightSkip()
            return false
        }
        try {
        // The inner try catches the failures. The outer try only ensures the key is released,
        // whichever way the inner block exits.
        try {
            // WiFi gate: while blocked, report paused and leave the image for a
            // later drain.
            if (isBlockedByWifi(albumId)) {
                progressReporter.paused(TransferPauseReason.BlockedByWifi)
                return false
            }
            // A prior paused phase no longer describes reality once we proceed.
            if (reportProgress) progressReporter.clearPaused()
            var probe: BlobUploadInitResponse? = null
            var alreadyOnServer = false

            // The caller skips the probe when it already knows the image is
            // absent server-side.
            if (!skipProbe) {
                if (!familyPath) {
                    alreadyOnServer = probeShareAlreadyPresent(albumId, fingerprintId, false)
                } else {
                    // A failed family probe is logged and treated as a miss.
                    probe = runCatching { repository.probeFamilyShareUploadInit(fingerprintId) }
                        .onFailure { e ->
                            Log.i(
                                "shareupload",
                                "shareImg probe failed album=$albumId fpId=$fingerprintId err=$e",
                            )
                        }
                        .getOrNull()
                }
            }
            // On the contribute path only alreadyOnServer can be set, and on the family path only
            // probe. With skipProbe both stay unset, so the upload always runs.
            if (alreadyOnServer || probe?.shouldSkipPut == true) {
                // A canonical fingerprint is adopted only from a family probe that actually
                // answered. A failed probe leaves probe null and falls through to upload.
                if (familyPath && probe != null) {
                    val canonicalFromProbe = probe.fingerprintId
                    Log.i(
                        "shareupload",
                        "shareImg probe SKIP-PUT album=$albumId fpId=$fingerprintId canonical=$canonicalFromProbe",
                    )
                    adoptCanonicalFingerprint(albumId, localId, canonicalFromProbe)
                }
                // beginUploading is reported before convergence even when nothing is uploaded, so
                // a skipped image still shows a start followed by completion.
                if (reportProgress) progressReporter.beginUploading(localId)
                markShareImageConverged(albumId, localId, notifyFlush, reportProgress)
                return true
            }

            // This is reported before the export, so an export or encrypt hard failure always
            // follows a begin when reportProgress is set.
            if (reportProgress) progressReporter.beginUploading(localId)
            val image = shareImageExporter.exportJpeg(localId)
                ?: run {
                    // No exported image: record a hard failure.
                    progressReporter.failedHard(
                        localId,
                        ShareUploadErrorClassifier.ExportFailedException(),
                    )
                    return false
                }
            // Encryption failures are recorded as hard failures instead of
            // propagating.
            val encrypted = try {
                // Only Exception is caught here. An Error passes through both catch blocks, but
                // the outer finally still releases the key.
                MediaBlobCrypto.encrypt(image, "image/jpeg")
            } catch (t: Exception) {
                Log.e("shareupload", "drain $who shareImg encrypt FAILED localId=$localId", t)
                progressReporter.failedHard(
                    localId,
                    ShareUploadErrorClassifier.EncryptFailedException(t),
                )
                return false
            }
            Log.i(
                "shareupload",
                "drain $who shareImg album=$albumId localId=$localId fpId=$fingerprintId bytes=${encrypted.plaintextSizeBytes}",
            )
            val fingerprint = buildShareUploadFingerprint(localId)
            if (familyPath) {
                val canonical = repository.uploadEncryptedShareImage(
                    fingerprintId,
                    encrypted,
                    fingerprint,
                )
                // The server's canonical fingerprint is adopted before the row is marked
                // converged.
                adoptCanonicalFingerprint(albumId, localId, canonical)
            } else {
                repository.contributeEncryptedShareImage(
                    albumId,
                    fingerprintId,
                    encrypted,
                    fingerprint,
                )
            }
            markShareImageConverged(albumId, localId, notifyFlush, reportProgress)
            return true
        } catch (e: ApiException) {
            Log.e("shareupload", "drain $who shareImg FAILED album=$albumId localId=$localId code=${e.code}", e)
            // If another member already uploaded this image, converge instead
            // of retrying.
            if (!tryConvergeOnlyUploader(albumId, localId, fingerprintId, familyPath, e)) {
                noteTransientFailureForCircuit(e)
                progressReporter.deferredRetry(localId, e)
                // Contribute path: a 404 purges the orphaned contributor album.
                if (!familyPath && e.code == 404) {
                    membershipStore.purgeOrphanContributorAlbum(albumId)
                }
                return false
            }
            return true
        } catch (e: Exception) {
            Log.e("shareupload", "drain $who shareImg FAILED album=$albumId localId=$localId", e)
            // If another member already uploaded this image, converge instead
            // of counting a failure.
            if (!tryConvergeOnlyUploader(albumId, localId, fingerprintId, familyPath, e)) {
                // Other errors are treated as transient and retried later.
                noteTransientFailureForCircuit(e)
                progressReporter.deferredRetry(localId, e)
                return false
            }
            return true
        }
        } finally {
            // This sits in the outer finally, so every early return releases the key, including
            // the WiFi pause and the export or encrypt failure. So do both catch branches. Without
            // it the fingerprint would stay marked in flight and every later drain would skip it.
            inflight.end(key)
        }
    }

}
