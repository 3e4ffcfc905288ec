package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadProgressReporter
import com.sysatra.feature.common.ShareVideoUploadGate
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import dagger.Lazy
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.feature.common.ForegroundWorkKind
import com.sysatra.feature.common.TransferPauseReason
import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.feature.common.ShareUploadErrorClassifier
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.feature.common.TransferNetworkPolicy
import com.sysatra.core.model.ShareUploadFingerprintDto
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serializes family-share upload drains per album to avoid duplicate / interleaved work. */
@Singleton
class AlbumShareImageDrain @Inject constructor(
    private val repository: SysaTraRepository,
    internal val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val shareImageExporter: ShareImageExporter,
    private val networkMonitor: NetworkMonitor,
    private val albumSyncService: Lazy<AlbumSyncService>,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val progressReporter: ShareUploadProgressReporter,
    private val pendingCounter: ShareUploadPendingCounter,
    private val failureLedger: ShareUploadFailureLedger,
    private val database: SysaTraDatabase,
    private val deviceIdProvider: DeviceIdProvider,
    private val familyShareNotifier: FamilyShareNotifier,
    private val groupShareNotifier: GroupShareNotifier,
) {
    /**
     * The class is a singleton, so this guard is shared by every caller in the process. Keys are
     * per fingerprint, not per album.
     */
    private val inflight = ShareUploadInflight()

    // Album ids whose share image drain is currently running.
    private val drainInFlight = ConcurrentHashMap.newKeySet<String>()

    suspend fun hasPendingShareUploads(): Boolean {
        // An open circuit breaker reports no pending work, even when unsynced rows exist.
        if (TransferSyncCircuitBreaker.isOpen()) return false
        val hardFailed = failureLedger.hardFailedLocalIds()
        val contributorAlbums = albumIdsNeedingShareUpload()
        for (albumId in contributorAlbums) {
            // BATCH_SIZE bounds the rows checked per album.
            val rows = membershipStore.shareImageUnsyncedMemberships(albumId, BATCH_SIZE)
            val candidates = rows.map { it.localAssetId }
            val videoIds = fingerprintSync.videoLocalIds(candidates)
            for (row in rows) {
                val isVideo = row.localAssetId in videoIds
                // Video rows that the gate keeps out of share image upload do not count as
                // pending.
                if (ShareVideoUploadGate.shouldSkipShareImageUpload(
                        isVideo = isVideo,
                        shareVideoSynced = row.isShareVideoSynced,
                    )
                ) {
                    continue
                }
                // Hard-failed assets are left out so they cannot keep this check returning true.
                if (row.localAssetId in hardFailed) continue
                // One eligible row is enough, and the scan stops here.
                return true
            }
        }
        return false
    }

    suspend fun drainAllContributorAlbumShareImages(familyId: String) {
        if (!canDrain()) return
        withContext(Dispatchers.IO) {
            val albumIds = albumIdsNeedingShareUpload()
            Log.i(TAG, "drainAllContributor START albums=${albumIds.size}")
            // This path does not take drainInFlight, so it can run alongside a single-album drain
            // for one of these albums.
            runShareUploadCycle {
                drainAllContributorAlbumShareImagesLoop(albumIds, this@AlbumShareImageDrain, familyId)
            }
        }
    }

    suspend fun drainShareImagesForAlbum(albumId: String, familyId: String? = null) {
        if (!canDrain()) return
        if (!isContributorAlbum(albumId)) return
        withContext(Dispatchers.IO) {
            // A second call for the same album while one is running returns at once, so the same
            // rows are not uploaded twice.
            if (!drainInFlight.add(albumId)) return@withContext
            try {
                runShareUploadCycle {
                    drainShareImagesForAlbumBlock(this@AlbumShareImageDrain, albumId, familyId.orEmpty())
                }
            } finally {
                // Done in finally so a thrown upload error does not leave the album blocked from
                // draining again.
                drainInFlight.remove(albumId)
            }
        }
    }

    private companion object {
        const val BATCH_SIZE = 100
        const val EMBEDDING_MODEL = "cnclip_vitl_v1"
        const val TAG = "shareupload"
    }

    suspend fun drainFamilyShareImagesForAlbum(
        albumId: String,
        familyId: String,
    ) {
        if (!canDrain()) return
        if (isContributorAlbum(albumId)) return
        if (!isOwnerSharedAlbum(albumId)) return
        withContext(Dispatchers.IO) {
            // add() returns false while another drain holds this album, so an overlapping call
            // returns at once instead of waiting or running the same upload twice.
            if (!drainInFlight.add(albumId)) {
                return@withContext
            }
            try {
                runShareUploadCycle {
                    drainFamilyShareImagesForAlbumBlock(
                        drain = this@AlbumShareImageDrain,
                        albumId = albumId,
                        familyId = familyId,
                    )
                }
            } finally {
                // Released in finally so a failed or cancelled drain does not leave the album
                // locked against every later drain.
                drainInFlight.remove(albumId)
            }
        }
    }

    /**
     * After a family pull that skipped the PUT, backfills the family fingerprint for [localIds] of [albumId].
     * Returns 0 without doing anything when draining is not allowed.
     */
    suspend fun ensureFamilyFingerprintAfterSkipPut(
        albumId: String,
        localIds: List<String>,
    ): Int {
        if (!canDrain()) return 0
        return withContext(Dispatchers.IO) {
            // Counts only ids whose backfill returns true; an empty list yields 0.
            ensureFamilyFingerprintAfterSkipPutBlock(localIds, this@AlbumShareImageDrain, albumId)
        }
    }

    /**
     * Runs [block] as one upload cycle: reports the pending count up front and, whether or not [block]
     * fails, reconciles progress with the remaining and hard-failed items and lets the share notifiers
     * evaluate. Notifier failures are swallowed; a failure of [block] is rethrown afterwards.
     */
    private suspend fun runShareUploadCycle(block: suspend () -> Unit) {
        // Taken before block runs so the cycle starts from the pre-upload pending count.
        val pendingAtStart = pendingCounter.countUniquePendingLocalIds()
        progressReporter.beginCycle(pendingAtStart)
        try {
            block()
        } finally {
            progressReporter.endBatch()
            val pending = pendingCounter.collectUniquePendingLocalIds()
            val hardFailed = failureLedger.hardFailedCountAmongPending(pending)
            progressReporter.idleReconcile(pending.size, hardFailed)
            // Notifier errors are swallowed here so a failure of block, already propagating from
            // try, is the one rethrown.
            runCatching {
                familyShareNotifier.evaluatePending()
                groupShareNotifier.evaluatePending()
            }
        }
    }

    /*
     * Binds fingerprints for an album's memberships, then drains the share images that are
     * still pending (album path) or unsynced (family path).
     */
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
            pendingRows = { membershipStore.shareImagePendingMemberships(albumId = albumId, limit = BATCH_SIZE, isContributorAlbum = true) },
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
            pendingRows = { membershipStore.shareImageUnsyncedMemberships(albumId = albumId, limit = BATCH_SIZE) },
        )
    }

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
                        membershipVisibility = membershipStore.albumVisibility(albumId),
                        snapshot = detailSnapshotStore.load(albumId),
                        contributorFallback = contributeTargetStore.contains(albumId),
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
            subkey = albumId,
            operation = {
                if (familyPath) drainFamilyShareImagesForAlbum(albumId, familyId)
                else drainShareImagesForAlbum(albumId, familyId)
            },
        )
        // False tells the caller to stop now; the queued action runs the matching drain later.
        return false
    }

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
            if (!tryConvergeOnlyUploader(albumId, localId, fingerprintId, familyPath, e, notifyFlush, reportProgress)) {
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
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.e("shareupload", "drain $who shareImg FAILED album=$albumId localId=$localId", e)
            // If another member already uploaded this image, converge instead
            // of counting a failure.
            if (!tryConvergeOnlyUploader(albumId, localId, fingerprintId, familyPath, e, notifyFlush, reportProgress)) {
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
        notifyFlush: Boolean = true,
        reportProgress: Boolean = true,
    ): Boolean {
        if (!ShareUploadErrorClassifier.isOnlyUploaderMayUploadShareImage(error)) return false
        // Converges only when the probe confirms the image is on the server; a failed probe reads
        // as absent, so the rejection stays unresolved.
        if (!probeShareAlreadyPresent(albumId, fingerprintId, familyPath)) return false
        Log.i("shareupload", "drain shareImg ONLY-UPLOADER CONVERGED album=$albumId localId=$localId")
        markShareImageConverged(albumId, localId, notifyFlush, reportProgress)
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

    private suspend fun isBlockedByWifi(albumId: String): Boolean {
        // No stored snapshot means the album is never blocked.
        val snapshot = detailSnapshotStore.load(albumId) ?: return false
        val wifiOnly = AlbumPoliciesDefaults
            .forVisibility(snapshot.visibility)
            .upload
            ?.wifiOnly == true
        // Blocked only when the policy is Wi-Fi-only, the device is off Wi-Fi, and no cellular
        // override is set.
        return wifiOnly &&
            !networkMonitor.currentIsOnWifi() &&
            !TransferNetworkPolicy.cellularUploadOverride
    }

    suspend fun healContributorFingerprintsIfNeeded(albumId: String) {
        val pending = membershipStore.localIdsNeedingContributorShareUpload(albumId, true)
        val missingFingerprint = pending.filter { membershipStore.fingerprintId(albumId, it).isNullOrBlank() }
        // Skips the sync call when every pending id already has a fingerprint.
        if (missingFingerprint.isEmpty()) return
        fingerprintSync.syncContributeLocalIds(albumId, missingFingerprint, true)
    }

    private suspend fun albumIdsNeedingShareUpload(): List<String> =
        buildList {
            val seen = linkedSetOf<String>()
            for (albumId in contributeTargetStore.albumIds()) {
                if (!isContributorAlbum(albumId)) continue
                if (seen.add(albumId)) add(albumId)
            }
            for (albumId in membershipStore.allAlbumIds()) {
                // Both checks always run; `or` does not short-circuit.
                val eligible = isContributorAlbum(albumId) or isOwnerSharedAlbum(albumId)
                if (!eligible) continue
                // Albums already taken from contribute targets skip the row checks below; each
                // album is listed once, in first-seen order.
                if (!seen.add(albumId)) continue
                val rows = membershipStore.rowsFor(albumId)
                // A row counts as unsynced only when neither its image nor its video share is
                // synced.
                val hasUnsynced = rows.any { !it.isShareImageSynced && !it.isShareVideoSynced }
                val hasBlankFingerprint = rows.any { it.fingerprintId.isBlank() }
                val hasPendingAdd = rows.any { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
                if (hasUnsynced || hasBlankFingerprint || hasPendingAdd) add(albumId)
            }
        }

    private suspend fun isOwnerSharedAlbum(albumId: String): Boolean {
        val detail = detailSnapshotStore.load(albumId) ?: return false
        // Only albums created by the current user qualify.
        if (!detail.createdByCurrentUser) return false
        return AlbumPoliciesDefaults.Visibility.isSharedWithOthers(detail.visibility) || detail.hasSharingAudience
    }

    private class ShareUploadInflight {
        private val mutex = Mutex()
        private val keys = mutableSetOf<String>()
        /**
         * Returns false when the key is already in flight, so a second caller can skip it; each
         * true result must be paired with end.
         */
        suspend fun begin(key: String): Boolean = mutex.withLock { keys.add(key) }
        suspend fun end(key: String) = mutex.withLock { keys.remove(key); Unit }
    }

    suspend fun isContributorAlbum(albumId: String): Boolean {
        val snap = detailSnapshotStore.load(albumId)
        // The qualified name reaches the top-level function rather than this member.
        return com.sysatra.feature.shared.isContributorAlbum(albumId, snap, contributeTargetStore)
    }

    /**
     * A non-numeric or unknown localId still yields a fingerprint carrying only localId and
     * deviceId, with width and height 0 and isVideo false.
     */
    private suspend fun buildShareUploadFingerprint(localId: String): ShareUploadFingerprintDto {
        val localIdLong = localId.toLongOrNull()
        val entity = if (localIdLong != null) database.localAssetDao().getById(localIdLong) else null
        // Blank hashes are sent as null rather than as empty strings.
        val pHash = entity?.pHash?.takeIf { it.isNotBlank() }
        // clipModelId is set only together with an embedding; takenAt only for positive millis, as
        // ISO-8601 UTC, so 0 gives null.
        return ShareUploadFingerprintDto(
            localAssetId = localId,
            deviceId = deviceIdProvider.deviceId(),
            phash = pHash,
            exifHash = entity?.exifHash?.takeIf { it.isNotBlank() },
            featurePrint = entity?.clipEmbedding?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) },
            embeddingModel = entity?.clipEmbedding?.let { "cnclip_vitl_v1" },
            takenAt = entity?.dateTakenMillis?.takeIf { it > 0L }?.let { java.time.Instant.ofEpochMilli(it).toString() },
            latitude = entity?.latitude,
            longitude = entity?.longitude,
            width = entity?.width ?: 0,
            height = entity?.height ?: 0,
            isVideo = entity?.contentKindRaw == "video"
        )
    }

    // Draining needs a connection and a closed transfer circuit breaker.
    private fun canDrain(): Boolean = networkMonitor.currentIsOnline() && !TransferSyncCircuitBreaker.isOpen()
}
