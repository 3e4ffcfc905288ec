/*
 * Uploads original photos, and their paired live-photo motion clips, for cached or server original
 * requests. Requests are turned into per-photo jobs in OriginalUploadQueue. drainPending then
 * walks that queue on the IO dispatcher: it resolves each fingerprint to a local media id, exports
 * and encrypts the bytes with MediaBlobCrypto, and uploads them through SysaTraRepository. Each
 * job's outcome updates the queue, OriginalUploadProgressStore, the cached requests in
 * OriginalRequestStore and the live-motion ledger. A drain needs a network connection and a
 * non-blank access token, and a mutex-guarded flag keeps drains from overlapping.
 */
package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestPhotoIdentity
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.MediaBlobCrypto
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import java.io.FileNotFoundException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * As an injected singleton, its scope, drainMutex and drainInFlight flag are shared by every
 * caller that receives this instance.
 */
@Singleton
class OriginalUploadService @Inject constructor(
    private val queue: OriginalUploadQueue,
    private val repository: SysaTraRepository,
    private val database: SysaTraDatabase,
    private val membershipStore: AlbumMembershipLocalStore,
    private val snapshotStore: AlbumDetailSnapshotStore,
    private val originalRequestStore: OriginalRequestStore,
    private val progressStore: OriginalUploadProgressStore,
    private val exporter: OriginalAssetExporter,
    private val liveMotionExporter: LiveMotionExporter,
    private val liveMotionUploadLedger: OriginalLiveMotionUploadLedger,
    private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    private val networkMonitor: NetworkMonitor,
    private val tokenStore: AuthTokenStore,
) {
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the scope, so later
     * enqueue and schedule calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val drainMutex = Mutex()
    /**
     * Read and written only while holding drainMutex. The drain that sets it to true clears it in
     * a finally block, so it resets even after an exception or cancellation.
     */
    private var drainInFlight = false

    /**
     * Returns at once, and the work runs in scope. If no photo of the request needs work, nothing
     * is touched, not even progress.
     */
    fun enqueueAndScheduleDrain(request: OriginalRequestDto) {
        scope.launch {
            val pending = pendingPhotoIds(request)
            if (pending.isEmpty()) return@launch
            // For example, photoCount 5 with 3 pending gives 5, photoCount 0 with 2 pending gives
            // 2, and the total never drops below 1.
            val total = request.photoCount.coerceAtLeast(pending.size).coerceAtLeast(MIN_PROGRESS_TOTAL)
            progressStore.begin(request.requestId, total)
            queue.enqueue(request.requestId, pending)
            scheduleDrain()
            // Runs a drain directly as well as through the coordinator. Whichever starts second
            // sees drainInFlight and returns without work.
            drainPending()
        }
    }

    fun retryUpload(request: OriginalRequestDto) {
        // Clears the stored error first, so progress does not keep showing an earlier failure
        // while the request is re-enqueued.
        progressStore.clearError(request.requestId)
        enqueueAndScheduleDrain(request)
    }

    fun scheduleDrain() {
        scope.launch {
            // Nothing is scheduled while offline or without an access token. Queued jobs stay in
            // place for a later call.
            if (!canPrepare()) return@launch
            if (queue.all().isEmpty()) return@launch
            foregroundWorkCoordinator.enqueue(ForegroundWorkKind.OriginalUpload, null) {
                drainPending()
            }
        }
    }

    /**
     * Re-enqueues pending photos for every uploading request from the server or cache. It then
     * drains in the caller's coroutine rather than through the coordinator.
     */
    suspend fun resumeAndDrainPhotographerUploads() {
        if (!canPrepare()) return
        val uploading = loadPhotographerUploadingRequests()
        uploading.forEach { request ->
            val pending = pendingPhotoIds(request)
            if (pending.isNotEmpty()) {
                val total = request.photoCount.coerceAtLeast(pending.size).coerceAtLeast(MIN_PROGRESS_TOTAL)
                progressStore.begin(request.requestId, total)
                queue.enqueue(request.requestId, pending)
            }
        }
        // The queue can still hold jobs from earlier runs even when no request added new ones
        // here.
        if (queue.all().isEmpty()) return
        drainPending()
    }

    suspend fun drainPending() {
        // Returns silently when preparation is not possible, which leaves queued jobs untouched.
        if (!canPrepare()) return
        // Only one drain runs at a time; concurrent callers return immediately.
        val shouldRun = drainMutex.withLock {
            if (drainInFlight) false else {
                drainInFlight = true
                true
            }
        }
        if (!shouldRun) return

        try {
            withContext(Dispatchers.IO) {
                drainPendingLocked()
            }
        } finally {
            drainMutex.withLock { drainInFlight = false }
        }
    }

    private suspend fun drainPendingLocked() {
        // Works on a snapshot taken at the start. Jobs enqueued during the loop wait for the next
        // drain.
        val jobs = queue.all()
        if (jobs.isEmpty()) return

        // Collected before the loop, so the finish pass below also covers requests whose last job
        // the loop removes.
        val requestIds = jobs.map { it.requestId }.toMutableSet()
        for (job in jobs) {
            // Checked before each job. When network upload is not allowed, the drain reschedules
            // itself and stops, leaving the remaining jobs queued and skipping the finish pass and
            // refresh.
            if (!foregroundWorkCoordinator.canRunNetworkUpload) {
                scheduleDrain()
                return
            }
            val request = originalRequestStore.allRequests().find { it.requestId == job.requestId }
            // In this branch no still upload happens; only the motion clip is handled, and the
            // ledger records when it is settled.
            if (request != null && request.photographerShouldSkipUpload(job.photoFingerprintId)) {
                // An already settled entry counts as uploaded without any export or network call.
                if (liveMotionUploadLedger.isSettled(job.requestId, job.photoFingerprintId)) {
                    queue.remove(job.requestId, job.photoFingerprintId)
                    progressStore.markUploaded(job.requestId)
                    continue
                }
                val localId = resolveLocalAssetId(job.photoFingerprintId, job.requestId)
                // A null localId makes uploadOriginalLiveMotionIfNeeded return MissingLocal, which
                // drops the job without marking progress or unfulfillable state.
                when (uploadOriginalLiveMotionIfNeeded(job, localId)) {
                    UploadOutcome.Success, UploadOutcome.RequestClosed -> {
                        liveMotionUploadLedger.markSettled(job.requestId, job.photoFingerprintId)
                        queue.remove(job.requestId, job.photoFingerprintId)
                        progressStore.markUploaded(job.requestId)
                    }
                    UploadOutcome.Network, UploadOutcome.EncryptFailed, UploadOutcome.ExportFailed -> {
                        // The job stays in the queue, so a later drain tries the motion clip
                        // again.
                        progressStore.markFailed(job.requestId, R.string.shared_original_upload_failed_network)
                    }
                    UploadOutcome.MissingLocal -> queue.remove(job.requestId, job.photoFingerprintId)
                }
                continue
            }
            when (uploadOne(job)) {
                UploadOutcome.Success -> {
                    queue.remove(job.requestId, job.photoFingerprintId)
                    progressStore.markUploaded(job.requestId)
                }
                // The server has already responded to the request, so the job is dropped without
                // being counted as uploaded.
                UploadOutcome.RequestClosed -> queue.remove(job.requestId, job.photoFingerprintId)
                UploadOutcome.Network -> {
                    // Network and EncryptFailed leave the job queued for a retry and only mark
                    // progress as failed.
                    progressStore.markFailed(job.requestId, R.string.shared_original_upload_failed_network)
                }
                UploadOutcome.EncryptFailed -> {
                    progressStore.markFailed(job.requestId, R.string.shared_original_upload_failed_encrypt)
                }
                UploadOutcome.ExportFailed, UploadOutcome.MissingLocal -> {
                    // The photo cannot be produced: the server is told (a failure there is only
                    // logged), and the id is added to the cached request's unfulfillable list. The
                    // job is then removed.
                    markUnfulfillableBestEffort(job.requestId, job.photoFingerprintId)
                    markPhotoUnfulfillableLocally(job.requestId, job.photoFingerprintId)
                    queue.remove(job.requestId, job.photoFingerprintId)
                    progressStore.markFailed(job.requestId, R.string.shared_original_upload_failed_missing_local)
                }
            }
        }

        for (requestId in requestIds) {
            // A request with failed jobs still queued is not marked finished.
            if (queue.pendingCount(requestId) == 0) {
                progressStore.markFinished(requestId)
            }
        }

        // The request cache is reloaded from the server only after the whole queue empties, not
        // after each request.
        if (queue.all().isNotEmpty()) return
        refreshFromServerBestEffort()
    }

    /**
     * Steps: resolve the local id, check readability, export, encrypt, upload the still, record it
     * as available, then handle the motion clip. Once the still upload succeeds, the motion result
     * becomes the job's outcome.
     */
    private suspend fun uploadOne(job: OriginalUploadQueue.Job): UploadOutcome {
        val localId = resolveLocalAssetId(job.photoFingerprintId, job.requestId) ?: return UploadOutcome.MissingLocal
        if (!exporter.isLocalMediaReadable(localId)) {
            Log.e(
                TAG,
                "original_upload_unreadable_media request=${job.requestId} fp=${job.photoFingerprintId} localId=$localId",
            )
            return UploadOutcome.MissingLocal
        }
        val original = try {
            exporter.exportOriginal(localId)
        } catch (e: FileNotFoundException) {
            Log.e(
                TAG,
                "original_export_missing request=${job.requestId} fp=${job.photoFingerprintId} err=${e.message}",
            )
            return UploadOutcome.MissingLocal
        } catch (e: Exception) {
            if (e.cause is FileNotFoundException) return UploadOutcome.MissingLocal
            Log.e(
                TAG,
                "original_export_failed request=${job.requestId} fp=${job.photoFingerprintId} err=${e.message}",
            )
            null
        } ?: return UploadOutcome.ExportFailed

        val blob = try {
            MediaBlobCrypto.encrypt(original.data, original.mimeType)
        } catch (e: Exception) {
            // Encryption failures return before any network call.
            return UploadOutcome.EncryptFailed
        }

        return try {
            Log.i(
                TAG,
                "original_upload_begin request=${job.requestId} fp=${job.photoFingerprintId} " +
                    "stillBytes=${original.data.size} mime=${original.mimeType}",
            )
            repository.uploadOriginal(job.requestId, job.photoFingerprintId, blob)
            markPhotoAvailableLocally(job.requestId, job.photoFingerprintId)
            val live = uploadOriginalLiveMotionIfNeeded(job, localId)
            // Only Success and RequestClosed settle the ledger. A Network result keeps the job
            // queued even though the still is already uploaded.
            if (live == UploadOutcome.Success || live == UploadOutcome.RequestClosed) {
                liveMotionUploadLedger.markSettled(job.requestId, job.photoFingerprintId)
            }
            live
        } catch (e: Exception) {
            Log.e(
                TAG,
                "original_upload_failed request=${job.requestId} fp=${job.photoFingerprintId} err=${e.message}",
            )
            // The exception can come from the still upload, the local marking or the motion step,
            // and all of them map the same way.
            if (isAlreadyResponded(e)) UploadOutcome.RequestClosed else UploadOutcome.Network
        }
    }

    /**
     * When no paired video is exported and the asset is not known to be a live photo, this returns
     * Success, so ordinary stills settle without motion.
     */
    private suspend fun uploadOriginalLiveMotionIfNeeded(
        job: OriginalUploadQueue.Job,
        localId: String?,
    ): UploadOutcome {
        if (localId == null) return UploadOutcome.MissingLocal
        val liveBytes = try {
            // The audio track is stripped before the clip is encrypted and uploaded.
            liveMotionExporter.exportPairedVideo(localId, stripAudio = true)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "original_live_export_failed request=${job.requestId} fp=${job.photoFingerprintId} err=${e.message}",
            )
            null
        }
        if (liveBytes == null) {
            // Without a paired video, a known live photo needs a retry; anything else counts as done.
            val isLivePhoto = localId.toLongOrNull()?.let { mediaId ->
                database.localAssetDao().getById(mediaId)?.isLivePhoto == true
            } ?: false
            return if (isLivePhoto) UploadOutcome.Network else UploadOutcome.Success
        }
        return try {
            val blob = MediaBlobCrypto.encrypt(liveBytes, LIVE_MOTION_MIME)
            repository.uploadOriginalLiveMotion(job.requestId, job.photoFingerprintId, blob)
            UploadOutcome.Success
        } catch (e: Exception) {
            Log.e(
                TAG,
                "original_upload_live_failed request=${job.requestId} fp=${job.photoFingerprintId} err=${e.message}",
            )
            if (isAlreadyResponded(e)) UploadOutcome.RequestClosed else UploadOutcome.Network
        }
    }

    /**
     * Matches on the message text only. Both "409" and the ALREADY_RESPONDED marker must appear,
     * case-insensitively. "HTTP 409 already_responded" gives true, "HTTP 409 conflict" gives
     * false, and a null message gives false.
     */
    private fun isAlreadyResponded(error: Exception): Boolean =
        error.message.orEmpty().let { message ->
            message.contains("409") && message.contains(ALREADY_RESPONDED, ignoreCase = true)
        }

    /**
     * Builds lookup inputs from the cached request: candidate fingerprints, album membership rows,
     * own upload fingerprints and visible local assets. OriginalRequestLocalAssetResolve then
     * picks the id. If the request is not cached, the album inputs are empty and no content
     * fingerprint is used.
     */
    private suspend fun resolveLocalAssetId(fingerprintId: String, requestId: String): String? {
        val request = originalRequestStore.allRequests().find { it.requestId == requestId }
        val contentFingerprint = request?.contentFingerprintId(fingerprintId)
        val fingerprintIds = OriginalRequestPhotoIdentity.lookupFingerprintIds(
            photoId = fingerprintId,
            contentFingerprintId = contentFingerprint,
        )
        val membershipRows = request?.albumId
            ?.takeIf { it.isNotBlank() }
            ?.let { membershipStore.rowsFor(it) }
            .orEmpty()
        val uploadFingerprints = request?.albumId
            ?.takeIf { it.isNotBlank() }
            ?.let { snapshotStore.load(it)?.ownUploadFingerprints }
            .orEmpty()
        val localAssets = database.localAssetDao()
            .getByFingerprintIds(fingerprintIds)
            .filter { it.userHiddenAtMillis == null }
        // Assets without a server fingerprint are dropped, and each remaining fingerprint maps to
        // its media ids as strings.
        val localAssetsByServer = localAssets
            .groupBy { it.serverFingerprintId.orEmpty() }
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, assets) -> assets.map { it.mediaId.toString() } }
        val resolved = OriginalRequestLocalAssetResolve.localAssetId(
            photoId = fingerprintId,
            lookupIds = fingerprintIds,
            membershipRows = membershipRows,
            ownUploadFingerprints = uploadFingerprints,
            localIdsByFingerprint = localAssetsByServer,
        )
        if (resolved != null) return resolved
        Log.e(
            TAG,
            "original_upload_missing_local request=$requestId fp=$fingerprintId " +
                "content=${contentFingerprint ?: "-"} tried=${fingerprintIds.joinToString(",")}",
        )
        return null
    }

    /**
     * Keeps non-blank ids that the ledger says still need work. When unfulfillable photos may be
     * retried, a photo already marked unfulfillable is kept only if a local asset now resolves.
     */
    private suspend fun pendingPhotoIds(request: OriginalRequestDto): List<String> {
        val includeUnfulfillable = request.canRetryUnfulfillablePhotos()
        return request.photoFingerprintIds()
            .filter { it.isNotBlank() }
            .filter { photoFingerprintId ->
                liveMotionUploadLedger.needsPhotographerUploadWork(
                    request = request,
                    fingerprintId = photoFingerprintId,
                    retryUnfulfillable = includeUnfulfillable,
                )
            }
            .filter { photoFingerprintId ->
                if (!includeUnfulfillable || !request.isPhotoUnfulfillable(photoFingerprintId)) {
                    true
                } else {
                    resolveLocalAssetId(photoFingerprintId, request.requestId) != null
                }
            }
    }

    private suspend fun markUnfulfillableBestEffort(requestId: String, photoFingerprintId: String) {
        // Failures are logged and swallowed, so local marking and queue removal still happen.
        runCatching {
            repository.markOriginalUploadUnfulfillable(requestId, photoFingerprintId)
        }.onFailure { error ->
            Log.e(
                TAG,
                "original_upload_unfulfillable_failed request=$requestId fp=$photoFingerprintId err=${error.message}",
            )
        }
    }

    private suspend fun markPhotoUnfulfillableLocally(requestId: String, photoFingerprintId: String) {
        val request = originalRequestStore.allRequests().find { it.requestId == requestId } ?: return
        val existing = request.unfulfillablePhotoIds.orEmpty()
        // No-op when the request is not cached or the id is already listed, so repeated failures
        // add no duplicates.
        if (photoFingerprintId in existing) return
        originalRequestStore.upsert(
            request.copy(unfulfillablePhotoIds = existing + photoFingerprintId),
        )
    }

    private suspend fun markPhotoAvailableLocally(requestId: String, photoFingerprintId: String) {
        val request = originalRequestStore.allRequests().find { it.requestId == requestId } ?: return
        val existing = request.availablePhotoIds.orEmpty()
        // Same guard as the unfulfillable case: one entry per photo, and nothing when the request
        // is not cached.
        if (photoFingerprintId in existing) return
        originalRequestStore.upsert(
            request.copy(availablePhotoIds = existing + photoFingerprintId),
        )
    }

    private suspend fun loadPhotographerUploadingRequests(): List<OriginalRequestDto> {
        val serverUploading = runCatching {
            repository.listOriginalRequests("photographer", "uploading").requests
        }.getOrDefault(emptyList())
        val cachedUploading = originalRequestStore.allRequests()
            .filter { dto ->
                !dto.isOutgoing &&
                    (dto.statusEnum() == OriginalRequestStatus.UPLOADING || dto.canRetryUnfulfillablePhotos())
            }
        if (serverUploading.isEmpty()) return cachedUploading
        val serverIds = serverUploading.map { it.requestId }.toSet()
        // On a duplicate requestId the server entry wins over the cached one.
        return serverUploading + cachedUploading.filter { it.requestId !in serverIds }
    }

    private suspend fun refreshFromServerBestEffort() {
        // Errors are swallowed. The cache is replaced only when both list calls succeed.
        runCatching {
            val photographer = repository.listOriginalRequests("photographer").requests
            val requester = repository.listOriginalRequests("requester").requests
            originalRequestStore.replaceAll(
                OriginalRequestsFixtureMapper.mergeUnique(photographer, requester),
            )
        }
    }

    private enum class UploadOutcome {
        Success,
        MissingLocal,
        ExportFailed,
        EncryptFailed,
        Network,
        RequestClosed,
    }

    /**
     * Checks only that the device is online and that a non-blank token is stored, not whether the
     * token is still accepted.
     */
    private suspend fun canPrepare(): Boolean =
        networkMonitor.currentIsOnline() &&
            !tokenStore.getAccessToken().isNullOrBlank()

    private companion object {
        const val TAG = "original.upload"
        const val MIN_PROGRESS_TOTAL = 1
        const val ALREADY_RESPONDED = "ALREADY_RESPONDED"
        // MIME type passed to MediaBlobCrypto when encrypting motion clips.
        const val LIVE_MOTION_MIME = "video/quicktime"
    }
}
