package com.sysatra.feature.shared

import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadProgressReporter
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Serializes family-share upload drains per album to avoid duplicate / interleaved work. */
@Singleton
class AlbumShareImageDrain @Inject constructor(
    private val progressReporter: ShareUploadProgressReporter,
    private val pendingCounter: ShareUploadPendingCounter,
    private val failureLedger: ShareUploadFailureLedger,
    private val familyShareNotifier: FamilyShareNotifier,
    private val groupShareNotifier: GroupShareNotifier,
) {
    private val drainInFlight: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet<String>()

    private companion object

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
                    familyImageUploader.uploadForAlbum(
                        albumId = albumId,
                        familyId = familyId,
                        includeFailedRetry = ::canDrain,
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
            localIds.count { localId -> backfillFamilyFingerprint(albumId, localId) }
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
}
