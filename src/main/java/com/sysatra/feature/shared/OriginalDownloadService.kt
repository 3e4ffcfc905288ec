/*
 * Downloads encrypted original photos for outgoing requests, caches the decrypted still and any
 * live-motion clip on disk, and writes them into the device photo library. The public entry points
 * switch to Dispatchers.IO. On the per-item path, downloadOne redeems or reuses a URL, decrypts
 * and validates the bytes, caches them, acknowledges the download, and can then hand off to
 * saveCachedFingerprintToPhotos. Photo-library writes made here go through
 * saveCachedFingerprintToPhotos, which holds photoWriteMutex while it checks the owner, the
 * auto-save policy and existing entries before writing. The signed-in user id is checked again at
 * several steps, so work started for one account stops once another account is signed in. Counts
 * are collected into DownloadOutcome, SaveOutcome or BulkSaveResult.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.MediaStoreAlbumExporter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import com.sysatra.feature.common.OriginalCaptureMetadata
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import dagger.Lazy
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import com.sysatra.core.model.OriginalDownloadUrlItemDto
import com.sysatra.core.network.BlobCryptoMetadata
import com.sysatra.core.network.DownloadRateLimitException
import android.util.Log
import com.sysatra.feature.common.LiveMotionDownloadService
import kotlinx.coroutines.sync.withLock
import com.sysatra.core.network.ApiException
import retrofit2.HttpException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Result and outcome types used when saving and downloading original photos.
 */
@Singleton
class OriginalDownloadService @Inject constructor(
    internal val sysaTraRepository: SysaTraRepository,
    internal val originalRequestStore: OriginalRequestStore,
    internal val originalImageCache: OriginalImageCache,
    private val blobUploadClient: BlobUploadClient,
    internal val progressStore: OriginalDownloadProgressStore,
    private val profilePreferencesStore: ProfilePreferencesStore,
    internal val authTokenStore: AuthTokenStore,
    internal val savedFingerprintStore: OriginalSavedFingerprintStore,
    internal val mediaStoreAlbumExporter: MediaStoreAlbumExporter,
    private val saveableSummary: dagger.Lazy<OriginalSaveableSummary>,
) {
    /**
     * Serializes every call to saveCachedFingerprintToPhotos. saveAllAvailableOriginals runs up to
     * three items at once, and the lock keeps each call's existing-entry lookup, saved-store check
     * and write from interleaving with another call's.
     */
    private val photoWriteMutex = Mutex()

    /** 자동 저장 대상인지 — outgoing + 요청자·로그인 사용자가 owner + 자동저장 ON. */
    suspend fun canAutoSave(request: OriginalRequestDto, owner: String): Boolean {
        // A blank owner or an incoming request never qualifies, whatever the preference says.
        if (owner.isBlank() || !request.isOutgoing) return false
        val requester = request.requesterUserId
        // A request with no requester id passes this check. Only a requester that is set and
        // differs from owner is rejected.
        if (!requester.isNullOrBlank() && request.requesterUserId != owner) return false
        // The owner must still be the signed-in user, so an owner captured before an account
        // switch gets false here.
        if (authTokenStore.getUserId() != owner) return false
        // The final answer comes from the owner's profile preference, which also receives the
        // request's createdAt.
        return profilePreferencesStore.isOriginalAutoSaveEnabledFor(request.createdAt, owner)
    }

    /** 디스크 캐시에 원본이 있는지. */
    suspend fun hasCachedOriginal(fingerprintId: String): Boolean =
        originalImageCache.has(fingerprintId)

    /** 사진을 포토앱에 저장했는지 — 현재 사용자 기준. */
    suspend fun isSavedToPhotos(fingerprintId: String): Boolean =
        savedFingerprintStore.isAliveMarkedForCurrentUser(fingerprintId)

    /**
     * Returns the subset of the given ids that the saved store reports. Callers use it for one
     * batched lookup instead of one call per fingerprint.
     */
    suspend fun areSavedToPhotos(fingerprintIds: Collection<String>): Set<String> =
        savedFingerprintStore.aliveSavedAmong(fingerprintIds)

    /**
     * 다운로드 대기 중인 원본 수. outgoing 요청 가운데 배달 가능 상태
     * (AVAILABLE/DOWNLOADING/FULFILLED)인 요청의 사진 중 로컬 캐시에 없는 것을 센다.
     * albumId 가 주어지면 그 앨범의 요청만 본다. 요청끼리 fingerprint 가 겹쳐도
     * dedupe 하지 않는다.
     */
    suspend fun pendingDownloadCount(albumId: String? = null): Int {
        // Example: two deliverable outgoing requests with fingerprints [a, b] and [b, c] and
        // nothing cached give 4, because b is counted once per request.
        var count = 0
        originalRequestStore.allRequests().forEach { request ->
            if (!request.isOutgoing) return@forEach
            if (albumId != null && request.albumId != albumId) return@forEach
            val status = request.statusEnum()
            val isDeliverable = status == OriginalRequestStatus.AVAILABLE ||
                status == OriginalRequestStatus.DOWNLOADING ||
                status == OriginalRequestStatus.FULFILLED
            if (!isDeliverable) return@forEach
            // Each fingerprint costs one cache lookup, so the cost grows with the total number of
            // photos across all matching requests.
            request.photoFingerprintIds().forEach { fp ->
                if (!hasCachedOriginal(fp)) count += 1
            }
        }
        return count
    }

    /**
     * 요청에서 포토앱에 저장할 수 있는 사진이 1장이라도 남았는지 — 아직 저장되지
     * 않았고 원본이 캐시되어 있으며, 라이브 모션이 필요하면 그것까지 캐시된 사진.
     */
    suspend fun canSaveRequestToPhotos(
        request: OriginalRequestDto,
    ): Boolean {
        // The deliverable statuses are the same three that pendingDownloadCount accepts.
        val status = request.statusEnum()
        val deliverable = status == OriginalRequestStatus.AVAILABLE ||
            status == OriginalRequestStatus.DOWNLOADING ||
            status == OriginalRequestStatus.FULFILLED
        if (!deliverable) return false
        val fingerprints = request.photoFingerprintIds().filter { it.isNotBlank() }
        if (fingerprints.isEmpty()) return false
        // Saved state is fetched once for the whole list. Cache and live-motion checks then run
        // per fingerprint.
        val savedIds = areSavedToPhotos(fingerprints)
        // Stops at the first qualifying photo. Example: [a, b] where a is already saved and b is
        // cached and expects no motion gives true. If b expects motion whose clip is not cached,
        // the result is false.
        return fingerprints.any { fp ->
            fp !in savedIds && hasCachedOriginal(fp) &&
                (!originalImageCache.expectsLiveMotion(fp) || originalImageCache.hasLiveMotion(fp))
        }
    }

    private companion object {
        const val TAG = "OriginalDownload"
    }

    suspend fun drainAvailableOriginals(
        albumId: String? = null,
        authToken: String,
        captureByFingerprint: Map<String, OriginalCaptureMetadata> = emptyMap(),
        expectedUserId: String? = null,
    ): DownloadOutcome =
        withContext(Dispatchers.IO) {
            // The lambda object is built from these arguments plus this service and invoked at
            // once, still inside the IO context. The arguments are positional and ordered
            // differently from this method's parameters; expectedUserId and albumId are both
            // nullable strings, so swapping them would still compile.
            DrainAvailableOriginalsLambda(
                expectedUserId,
                this@OriginalDownloadService,
                authToken,
                captureByFingerprint,
                albumId,
            )()
        }

    suspend fun download(
        request: OriginalRequestDto,
        authToken: String,
        captureByFingerprint: Map<String, OriginalCaptureMetadata> = emptyMap(),
        updateRequestStatus: Boolean = true,
        expectedUserId: String? = null,
    ): DownloadOutcome =
        withContext(Dispatchers.IO) {
            // Arguments are passed positionally to downloadOriginal in an order that differs from
            // this method's parameters.
            downloadOriginal(
                expectedUserId,
                authToken,
                request,
                updateRequestStatus,
                captureByFingerprint,
            )
        }

    suspend fun saveCachedOriginalsToPhotos(
        fingerprintIds: Collection<String>,
        captureByFingerprint: Map<String, OriginalCaptureMetadata> = emptyMap(),
        progressRequestId: String? = null,
        expectedUserId: String?,
    ): SaveOutcome =
        withContext(Dispatchers.IO) {
            // A null expectedUserId is passed on as an empty string.
            saveCachedOriginalsToPhotosInIo(
                expectedUserId.orEmpty(),
                fingerprintIds,
                captureByFingerprint,
                progressRequestId,
            )
        }

    suspend fun saveRequestOriginalsToPhotos(request: OriginalRequestDto): SaveOutcome {
        val expectedUserId = authTokenStore.getUserId().orEmpty()
        // Refusals are reported as a single missingCache, whatever the photo count. They return
        // before any status or progress change is made.
        if (expectedUserId.isBlank() || request.isOutgoing != true) {
            return SaveOutcome(missingCache = 1)
        }
        if (
            !request.requesterUserId.isNullOrBlank() &&
            request.requesterUserId != expectedUserId
        ) {
            // Same requester rule as canAutoSave: a request without a requester id is allowed
            // through.
            return SaveOutcome(missingCache = 1)
        }

        // Uses availablePhotoIds when it holds at least one non-blank id. Example: ["", ""]
        // filters to empty and falls back to every fingerprint of the request.
        val ids = request.availablePhotoIds
            ?.filter { it.isNotBlank() }
            ?.takeIf { it.isNotEmpty() }
            ?: request.photoFingerprintIds()

        // Stored as "downloading", the same lowercase form as the "fulfilled" and "available"
        // values written elsewhere.
        originalRequestStore.markStatus(request.requestId, "DOWNLOADING".lowercase(Locale.ROOT))
        // coerceAtLeast keeps the progress total at 1 or more, even when ids is empty.
        progressStore.beginRequestSave(request.requestId, ids.size.coerceAtLeast(1))
        // The finally block runs on success, failure or cancellation, so endRequestSave always
        // follows the beginRequestSave above.
        return try {
            val accessToken = authTokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
            // A download is attempted only when there is a non-blank access token and at least one
            // id is not cached. Otherwise an empty DownloadOutcome stands in and only cached
            // photos are saved.
            val needsDownload = ids.any { !hasCached(it) }
            val download =
                if (accessToken != null && needsDownload) {
                    // updateRequestStatus is false because the finally block sets the status from
                    // photo-library state instead of cache state.
                    download(
                        request = request,
                        authToken = accessToken,
                        updateRequestStatus = false,
                        expectedUserId = expectedUserId,
                    )
                } else {
                    DownloadOutcome()
                }

            val save = saveCachedOriginalsToPhotos(
                ids,
                progressRequestId = request.requestId,
                expectedUserId = expectedUserId,
            )
            // The download's counts are dropped. Only its rateLimited flag is merged into the save
            // result.
            save.copy(rateLimited = download.rateLimited || save.rateLimited)
        } finally {
            // Only refresh the request status if the same user is still signed in.
            if (authTokenStore.getUserId() == expectedUserId) {
                // Sets "fulfilled" only when every non-blank fingerprint is saved to Photos,
                // otherwise "available".
                refreshRequestStatusAfterPhotos(request)
            }
            progressStore.endRequestSave(request.requestId)
        }
    }

    suspend fun hasPendingSaveableWork(userId: String, albumId: String? = null): Boolean {
        if (userId.isBlank()) return false
        // Builds the full work list only to test whether it is empty. A blank userId
        // short-circuits to false.
        return collectSaveWorkItems(userId, albumId).isNotEmpty()
    }

    /**
     * Saves the originals of all outgoing requests of [userId], across every album, on the IO
     * dispatcher.
     *
     * @param onProgress called with the number of finished items and the total.
     */
    suspend fun saveAllAvailableOriginals(
        userId: String,
        forceToPhotos: Boolean = true,
        onProgress: ((current: Int, total: Int) -> Unit)? = null,
    ): BulkSaveResult = withContext(Dispatchers.IO) {
        if (userId.isBlank()) {
            return@withContext BulkSaveResult()
        }

        val workItems = collectSaveWorkItems(userId)
        if (workItems.isEmpty()) {
            return@withContext BulkSaveResult()
        }

        val total = workItems.size
        // The caller receives (0, total) before any item starts.
        onProgress?.invoke(0, total)

        val completed = AtomicInteger(0)
        // The token is read once for the whole run. A blank token turns allowNetwork off for every
        // item, so uncached items end as EXPIRED or FAILED instead of being downloaded.
        val authToken = authTokenStore.getAccessToken().orEmpty()
        // coroutineScope waits for every async. If one throws, the others are cancelled and the
        // exception reaches the caller.
        val outcomes = coroutineScope {
            // At most three work items run at the same time.
            val semaphore = Semaphore(3)
            workItems.map { item ->
                async {
                    semaphore.withPermit {
                        saveOneWorkItem(item, authToken, forceToPhotos, authToken.isNotBlank(), userId).also {
                            // Each callback gets a distinct count from 1 to total, but calls come
                            // from different IO threads and can arrive out of order.
                            val done = completed.incrementAndGet()
                            onProgress?.invoke(done, total)
                        }
                    }
                }
            }.awaitAll()
        }

        BulkSaveResult(
            savedToPhotos = outcomes.count { it.outcome == WorkItemOutcome.SAVED_TO_PHOTOS },
            savedToCacheOnly = outcomes.count { it.outcome == WorkItemOutcome.SAVED_TO_CACHE_ONLY },
            alreadySaved = outcomes.count { it.outcome == WorkItemOutcome.ALREADY_SAVED },
            failed = outcomes.count {
                // RATE_LIMITED items count as failed. The rateLimited flag below is true when any
                // step reported rate limiting, including steps whose outcome was a success.
                it.outcome == WorkItemOutcome.FAILED || it.outcome == WorkItemOutcome.RATE_LIMITED
            },
            expired = outcomes.count { it.outcome == WorkItemOutcome.EXPIRED },
            rateLimited = outcomes.any { it.rateLimited },
        )
    }

    private suspend fun collectSaveWorkItems(userId: String, albumId: String? = null): List<SaveWorkItem> {
        // dagger.Lazy creates the summary on the first get() and returns that same instance
        // afterwards.
        val summary = saveableSummary.get()
        // Keeps first-seen order and gives each fingerprint a single work item. Example: requests
        // R1 [a, b] and R2 [b, c] produce (R1, a), (R1, b), (R2, c).
        val seenFingerprintIds = LinkedHashSet<String>()
        val workItems = mutableListOf<SaveWorkItem>()

        originalRequestStore.allRequests().forEach { dto ->
            if (albumId != null && dto.albumId != albumId) return@forEach
            if (!dto.isOutgoing) return@forEach
            // Requests with a requester must belong to this user; requests without one are kept.
            dto.requesterUserId?.takeIf { it.isNotBlank() }?.let { requesterUserId ->
                if (requesterUserId != userId) return@forEach
            }
            // Which fingerprints count as saveable for this request and user is decided entirely
            // by OriginalSaveableSummary.
            summary.saveableFingerprintIds(dto, userId).forEach { fingerprintId ->
                if (seenFingerprintIds.add(fingerprintId)) {
                    workItems += SaveWorkItem(dto, fingerprintId)
                }
            }
        }

        // Items follow the order of allRequests, then the summary's fingerprint order within each
        // request.
        return workItems
    }

    /**
     * RATE_LIMITED has no counter of its own in the result types: it counts as failed, and rate
     * limiting is recorded as a Boolean.
     */
    internal enum class WorkItemOutcome {
        SAVED_TO_PHOTOS,
        /**
         * Cached, but not written to Photos, because forceToPhotos was false and auto-save is off.
         */
        SAVED_TO_CACHE_ONLY,
        /**
         * Marked saved and found in MediaStore, after which the save ran again and succeeded.
         */
        ALREADY_SAVED,
        /**
         * The request's download TTL has passed and the original is not cached.
         */
        EXPIRED,
        FAILED,
        RATE_LIMITED,
    }

    // Checks the cache, downloads the original when needed and allowed, and saves it to Photos.
    private suspend fun saveOneWorkItem(
        item: SaveWorkItem,
        authToken: String,
        forceToPhotos: Boolean,
        allowNetwork: Boolean,
        ownerUserId: String,
    ): SaveStep {
        // Items queued before an account switch fail here without touching the cache or network.
        if (authTokenStore.getUserId() != ownerUserId) {
            return SaveStep(WorkItemOutcome.FAILED)
        }
        val fingerprintId = item.fingerprintId
        // Expiry only matters when nothing is cached. A cached original is still saved after its
        // TTL.
        if (item.request.isDownloadTtlExpired() && !hasCached(fingerprintId)) {
            return SaveStep(WorkItemOutcome.EXPIRED)
        }
        var rateLimited = false
        // hasCached is asked again after each step, because the download may have filled the
        // cache.
        if (!hasCached(fingerprintId) && allowNetwork) {
            // Downloads for the whole request with the default updateRequestStatus of true. Only
            // its rateLimited flag is kept.
            rateLimited = download(item.request, authToken, expectedUserId = ownerUserId).rateLimited
        }
        if (!hasCached(fingerprintId)) {
            val failed =
                when {
                    // Rate limiting is reported ahead of expiry when both apply.
                    rateLimited -> WorkItemOutcome.RATE_LIMITED
                    item.request.isDownloadTtlExpired() -> WorkItemOutcome.EXPIRED
                    else -> WorkItemOutcome.FAILED
                }
            return SaveStep(failed, rateLimited)
        }

        // With forceToPhotos true, which is the default, the auto-save preference is never read.
        val shouldSave = forceToPhotos || profilePreferencesStore.isOriginalAutoSaveEnabled()
        if (!shouldSave) {
            return SaveStep(WorkItemOutcome.SAVED_TO_CACHE_ONLY, rateLimited)
        }

        val isSaved = isSavedToPhotos(fingerprintId)
        // Both conditions are required: the saved store must report the fingerprint and MediaStore
        // must hold a JPEG entry for it, looked up as a motion photo when live motion is expected.
        val alreadyInMediaStore = isSaved &&
            mediaStoreAlbumExporter.findExistingJpegMediaId(
                fingerprintId,
                isMotionPhoto = originalImageCache.expectsLiveMotion(fingerprintId),
            ) != null

        // Both branches call the same save. They differ only in whether a success is reported as
        // SAVED_TO_PHOTOS or ALREADY_SAVED.
        if (!alreadyInMediaStore) {
            val savedToPhotos =
                saveCachedFingerprintToPhotos(
                    fingerprintId,
                    liveExpected = originalImageCache.expectsLiveMotion(fingerprintId),
                    ownerUserId = ownerUserId,
                )
            return SaveStep(if (savedToPhotos) WorkItemOutcome.SAVED_TO_PHOTOS else WorkItemOutcome.FAILED, rateLimited)
        }

        // With an existing entry present, the save reapplies capture metadata to it and records
        // its media id again.
        val savedAgain = saveCachedFingerprintToPhotos(
            fingerprintId,
            liveExpected = originalImageCache.expectsLiveMotion(fingerprintId),
            ownerUserId = ownerUserId,
        )
        return SaveStep(if (savedAgain) WorkItemOutcome.ALREADY_SAVED else WorkItemOutcome.FAILED, rateLimited)
    }

    /**
     * Downloads and decrypts a single item. Returns the automatic-save outcome (false when
     * [autoSave] is off), or null on failure.
     */
    suspend fun downloadOne(
        request: OriginalRequestDto,
        item: OriginalDownloadUrlItemDto,
        authToken: String,
        autoSave: Boolean,
        ownerUserId: String,
        captureHint: OriginalCaptureMetadata? = null,
    ): Boolean? {
        val dekWrapped = item.dekWrapped
        val nonce = item.nonce
        val tag = item.tag
        // Returns null before any network call when the still's crypto fields are missing or
        // blank.
        if (dekWrapped.isNullOrBlank() || nonce.isNullOrBlank() || tag.isNullOrBlank()) {
            return null
        }

        // Positional arguments: the MIME type is fixed to "image/jpeg" for the still.
        val cryptoMeta = BlobCryptoMetadata(
            dekWrapped,
            nonce,
            tag,
            "image/jpeg",
            null,
        )

        val signedUrl = item.signedUrl?.takeIf { it.isNotBlank() }
        val downloadToken = item.downloadToken?.takeIf { it.isNotBlank() }

        // A signed URL is used as is; otherwise the download token is redeemed for one.
        val url = if (signedUrl != null) {
            signedUrl
        } else if (downloadToken != null) {
            // Redemption is outside runCatching, so its exceptions, such as
            // DownloadRateLimitException, reach the caller.
            blobUploadClient.redeemDownloadUrl(downloadToken, authToken)
        } else {
            return null
        }

        // Download and decrypt the encrypted blob.
        val bytes = this.runCatching {
            blobUploadClient.downloadAndDecrypt(
                downloadUrl = url,
                crypto = cryptoMeta,
                transferKeyBase64 = request.transferDek,
            )
        }.getOrNull() ?: return null

        // Rejected bytes also remove any cache entry already stored under this photoId, so a stale
        // or partial original is not left behind.
        if (!OriginalImageCache.isValidOriginalData(bytes)) {
            originalImageCache.remove(item.photoId)
            return null
        }

        // Cache keyed by fingerprintId (= photoId).
        originalImageCache.store(item.photoId, bytes)

        // The still stays cached even when the motion step fails below.
        val liveMotionCached = this.downloadLiveMotionIfAvailable(
            request = request,
            item = item,
            authToken = authToken,
        )
        // When the server advertises motion but the clip could not be cached, the item counts as
        // failed. markLiveMotionExpected has already been recorded, so later saves wait for the
        // clip.
        if (item.hasLiveMotionAvailable && !liveMotionCached) {
            return null
        }

        // The acknowledgement runs only after the still and any advertised motion are cached. Its
        // failures are ignored.
        this.runCatching {
            blobUploadClient.ackOriginalDownload(
                requestId = request.requestId,
                photoId = item.photoId,
                authToken = authToken,
            )
        }

        // false means cached but not saved to Photos.
        if (!autoSave) return false
        // Passing automaticRequest makes the save check the auto-save policy again under the lock.
        return this.saveCachedFingerprintToPhotos(
            fingerprintId = item.photoId,
            liveExpected = item.hasLiveMotionAvailable,
            captureHint = captureHint,
            automaticRequest = request,
            ownerUserId = ownerUserId,
        )
    }

    /**
     * Downloads the live-motion clip for [item] and caches it when the server reports that one
     * is available. Returns true when the motion is cached, either already or freshly downloaded.
     */
    internal suspend fun downloadLiveMotionIfAvailable(
        request: OriginalRequestDto,
        item: OriginalDownloadUrlItemDto,
        authToken: String,
    ): Boolean {
        val key = item.photoId
        // An already cached clip returns true without any network call, even when the item does
        // not advertise motion.
        if (originalImageCache.hasLiveMotion(key)) return true
        val hasMotion = item.hasLiveMotionAvailable
        if (!hasMotion) return false

        // The expectation is recorded before the crypto fields are checked. A missing field
        // therefore leaves the photo expecting motion it never received, and
        // canSaveRequestToPhotos and maybeAutoSaveCached then skip it.
        originalImageCache.markLiveMotionExpected(key)

        val dekWrapped = item.liveMotionDekWrapped ?: return false
        val nonce = item.liveMotionNonce ?: return false
        val tag = item.liveMotionTag ?: return false
        val token = item.liveMotionDownloadToken ?: return false

        val metadata = BlobCryptoMetadata(
            dekWrapped = dekWrapped,
            nonce = nonce,
            tag = tag,
            mimeType = "video/quicktime",
        )
        // A DownloadRateLimitException is rethrown to the caller. Any other redemption error
        // returns false.
        val downloadUrl = try {
            blobUploadClient.redeemDownloadUrl(downloadToken = token, authToken = authToken)
        } catch (cancellation: DownloadRateLimitException) {
            throw cancellation
        } catch (e: Exception) {
            return false
        }
        // Every download or decryption failure, including errors, becomes false.
        val bytes = try {
            blobUploadClient.downloadAndDecrypt(downloadUrl, metadata, request.transferDek)
        } catch (_: Throwable) {
            null
        } ?: return false
        // Empty or invalid video bytes are rejected before anything is stored.
        if (bytes.isEmpty() || !OriginalImageCache.isValidVideoData(bytes)) return false
        originalImageCache.storeLiveMotion(key, bytes)
        return true
    }

    /**
     * Saves cached originals for [fingerprintIds] to the user's photos while auto-save stays
     * allowed. Skips fingerprints already saved for the current user, ones that are not cached,
     * and ones whose expected live motion is not cached yet.
     */
    internal suspend fun maybeAutoSaveCached(
        request: OriginalRequestDto,
        fingerprintIds: List<String>,
        captureByFingerprint: Map<String, OriginalCaptureMetadata>,
        owner: String,
    ): DownloadOutcome {
        // Checked once up front and again before each fingerprint, so disabling auto-save or
        // switching account stops the remaining saves.
        if (!canAutoSave(request, owner)) return DownloadOutcome()

        var savedCount = 0
        for (fingerprintId in fingerprintIds) {
            if (!canAutoSave(request, owner)) break
            if (savedFingerprintStore.wasEverSavedForCurrentUser(fingerprintId)) continue
            if (!hasCached(fingerprintId)) continue
            val hasLiveMotion = originalImageCache.expectsLiveMotion(fingerprintId)
            if (hasLiveMotion && !originalImageCache.hasLiveMotion(fingerprintId)) continue
            val captureHint = captureByFingerprint[fingerprintId]
            val saved = saveCachedFingerprintToPhotos(
                fingerprintId = fingerprintId,
                liveExpected = hasLiveMotion,
                captureHint = captureHint,
                automaticRequest = request,
                ownerUserId = owner,
            )
            if (saved) savedCount++
        }
        // failed is always 0 here. Skipped and unsuccessful saves are simply not counted.
        return DownloadOutcome(
            failed = 0,
            savedToPhotos = savedCount,
        )
    }

    /**
     * Writes a cached original to MediaStore/photos, serialized under [photoWriteMutex].
     * Returns true when the photo was written or is already in the library. The owner is
     * [ownerUserId] when given, otherwise the current user; the current user is checked
     * against it before the lookups and again before the write. When [automaticRequest] is
     * supplied, the auto-save policy is checked each time as well, and a fingerprint that was
     * ever saved for the current user is skipped.
     */
    suspend fun saveCachedFingerprintToPhotos(
        fingerprintId: String,
        liveExpected: Boolean,
        captureHint: OriginalCaptureMetadata? = null,
        automaticRequest: OriginalRequestDto? = null,
        ownerUserId: String? = null
    ): Boolean {
        return photoWriteMutex.withLock {
            // The owner is ownerUserId when given, otherwise the signed-in user at lock time.
            val requester = ownerUserId ?: authTokenStore.getUserId().orEmpty()
            if (requester.isBlank()) return@withLock false
            // Account switch between lock acquisition and the write.
            if (authTokenStore.getUserId() != requester) return@withLock false
            if (automaticRequest != null) {
                if (!canAutoSave(automaticRequest, requester)) {
                    return@withLock false
                }
                if (savedFingerprintStore.wasEverSavedForCurrentUser(fingerprintId)) {
                    return@withLock false
                }
            }
            // Without a cached still there is nothing to write.
            val stillBytes = originalImageCache.readBytes(fingerprintId)
                ?: return@withLock false
            val liveBytes = originalImageCache.readLiveMotion(fingerprintId)

            // When motion is expected but missing, the save is refused rather than writing the
            // still alone. When motion is cached but not expected, a motion photo is still
            // produced.
            if (liveExpected && liveBytes == null) {
                return@withLock false
            }

            // The lookup is keyed by what is actually cached: a motion-photo entry if a clip
            // exists, a plain JPEG otherwise.
            val existingPhotoId = mediaStoreAlbumExporter.findExistingJpegMediaId(
                fingerprintId = fingerprintId,
                isMotionPhoto = liveBytes != null
            )
            // An existing entry is treated as saved without a new write. Its capture metadata is
            // updated and its media id recorded for the owner.
            if (existingPhotoId != null) {
                mediaStoreAlbumExporter.applyCaptureToExisting(existingPhotoId, stillBytes, captureHint)
                savedFingerprintStore.mark(requester, fingerprintId, existingPhotoId.toString())
                return@withLock true
            } else if (isSavedToPhotos(fingerprintId)) {
                return@withLock true
            }

            // Same owner and policy checks again right before writing.
            if (authTokenStore.getUserId() != requester) return@withLock false
            if (automaticRequest != null && !canAutoSave(automaticRequest, requester)) {
                return@withLock false
            }

            // Still-only path: the original bytes are written as they are, and the media id is
            // recorded only on success.
            if (liveBytes == null) {
                val photoMediaId = mediaStoreAlbumExporter.writeOriginalReturningMediaId(
                    fingerprintId = fingerprintId,
                    bytes = stillBytes,
                    capture = captureHint
                )
                if (photoMediaId != null) {
                    savedFingerprintStore.mark(requester, fingerprintId, photoMediaId.toString())
                }
                return@withLock photoMediaId != null
            }

            // The still and the clip are combined into one JPEG. A null result falls back to two
            // separate entries.
            val muxedJpeg = MotionPhotoMuxer.mux(stillBytes, liveBytes)
            if (muxedJpeg == null) {
                Log.w(
                    "OriginalDownload",
                    "motion_photo_mux failed fp=$fingerprintId still=${stillBytes.size} " +
                        "jpeg=${MotionPhotoExtractor.isJpeg(stillBytes)} " +
                        "heic=${MotionPhotoExtractor.isHeic(stillBytes)} " +
                        "video=${liveBytes.size} ftyp=${LiveMotionDownloadService.hasFtyp(liveBytes)}"
                )
                // On fallback, the recorded media id is the still's.
                val photoMediaId = writeStillAndVideoSeparately(
                    fingerprintId = fingerprintId,
                    stillBytes = stillBytes,
                    liveBytes = liveBytes,
                    captureHint = captureHint
                )
                if (photoMediaId != null) {
                    savedFingerprintStore.mark(requester, fingerprintId, photoMediaId.toString())
                }
                return@withLock photoMediaId != null
            }

            // The dimensions are read only for the log line.
            val jpegDims = ImageDisplayOrientation.jpegSofSize(muxedJpeg)
                ?.let { "${it.first}x${it.second}" }
            Log.i(
                "OriginalDownload",
                "motion_photo_mux fp=$fingerprintId still=${stillBytes.size} heic=${MotionPhotoExtractor.isHeic(stillBytes)} " +
                    "video=${liveBytes.size} out=${muxedJpeg.size} jpeg=$jpegDims"
            )
            // The combined file is written as a motion photo, and its id is marked only if the
            // write returned one.
            val photoMediaId = mediaStoreAlbumExporter.writeJpegReturningMediaId(
                fingerprintId = fingerprintId,
                jpegBytes = muxedJpeg,
                isMotionPhoto = true,
                capture = captureHint
            )
            if (photoMediaId != null) {
                savedFingerprintStore.mark(requester, fingerprintId, photoMediaId.toString())
            }
            photoMediaId != null
        }
    }

    // Writes the still and the live video as separate media entries; returns the still's
    // media id, or null if either write fails.
    private suspend fun writeStillAndVideoSeparately(
        fingerprintId: String,
        stillBytes: ByteArray,
        liveBytes: ByteArray,
        captureHint: OriginalCaptureMetadata?,
    ): Long? {
        // The still is written first. If the video write then fails, the still entry stays in the
        // library, but null is returned and the caller records no mark.
        val stillId = mediaStoreAlbumExporter.writeOriginalReturningMediaId(
            fingerprintId,
            stillBytes,
            capture = captureHint,
        ) ?: return null
        // The video entry uses the fingerprint id with a "-live" suffix.
        mediaStoreAlbumExporter.writeVideoReturningMediaId(
            "$fingerprintId-live",
            liveBytes,
        ) ?: return null
        return stillId
    }

    internal suspend fun refreshRequestStatusAfterDownload(request: OriginalRequestDto) {
        // Based on cache state only. Example: 3 fingerprints with 2 cached gives "available". An
        // empty list makes all() true, so the status becomes "fulfilled".
        val allCached = request.photoFingerprintIds().all { hasCached(it) }
        originalRequestStore.markStatus(
            request.requestId,
            if (allCached) "fulfilled" else "available",
        )
    }

    /**
     * Based on Photos state. Unlike refreshRequestStatusAfterDownload, an empty or all-blank
     * fingerprint list yields "available".
     */
    private suspend fun refreshRequestStatusAfterPhotos(request: OriginalRequestDto) {
        val fingerprintIds = request.photoFingerprintIds().filter { it.isNotBlank() }
        if (fingerprintIds.isEmpty()) {
            originalRequestStore.markStatus(request.requestId, "available")
            return
        }
        val saved = areSavedToPhotos(fingerprintIds)
        originalRequestStore.markStatus(
            request.requestId,
            if (fingerprintIds.all { it in saved }) "fulfilled" else "available",
        )
    }

    /**
     * Same cache check as hasCachedOriginal.
     */
    internal suspend fun hasCached(fingerprintId: String): Boolean = originalImageCache.has(fingerprintId)

    /**
     * Adds the counts and ORs the flag. Example: (downloaded 2, failed 1) plus (downloaded 1,
     * rateLimited) gives downloaded 3, failed 1, rateLimited true.
     */
    internal fun plus(outcome: DownloadOutcome, other: DownloadOutcome): DownloadOutcome = with(outcome) { DownloadOutcome(
        downloaded = downloaded + other.downloaded,
        alreadyCached = alreadyCached + other.alreadyCached,
        failed = failed + other.failed,
        savedToPhotos = savedToPhotos + other.savedToPhotos,
        rateLimited = rateLimited || other.rateLimited,
    ) }

    internal fun Throwable.isDownloadRateLimited(): Boolean {
        if (this is DownloadRateLimitException) return true
        if (this is ApiException) {
            // An ApiException with any code other than 429 is never treated as rate limited, even
            // when its message mentions the marker.
            if (code != 429) return false
            // The structured payload error is checked first. The message text is only a fallback.
            if (payload?.error == "DOWNLOAD_RATE_LIMITED") return true
            return message?.contains("DOWNLOAD_RATE_LIMITED") == true
        }
        if (this is HttpException && code() == 429) {
            // Reading the error body consumes it. A read failure or missing body becomes an empty
            // string, and the result is false.
            val body = runCatching { response()?.errorBody()?.string() }.getOrNull().orEmpty()
            return body.contains("DOWNLOAD_RATE_LIMITED")
        }
        return false
    }

    data class DownloadOutcome(
        val downloaded: Int = 0,
        val alreadyCached: Int = 0,
        val failed: Int = 0,
        val savedToPhotos: Int = 0,
        val rateLimited: Boolean = false
    ) {
        /**
         * savedToPhotos and rateLimited are not part of this total.
         */
        val totalHandled: Int get() = downloaded + alreadyCached + failed
    }

    /**
     * missingCache also carries the refusal count from saveRequestOriginalsToPhotos, where it is
     * set to 1 before any photo is looked at.
     */
    data class SaveOutcome(
        val savedToPhotos: Int = 0,
        val alreadySaved: Int = 0,
        val failed: Int = 0,
        val missingCache: Int = 0,
        val rateLimited: Boolean = false
    )

    data class BulkSaveResult(
        val savedToPhotos: Int = 0,
        val savedToCacheOnly: Int = 0,
        val alreadySaved: Int = 0,
        val failed: Int = 0,
        val expired: Int = 0,
        val rateLimited: Boolean = false
    ) {
        /**
         * The rateLimited flag adds nothing to this count. An all-zero result makes
         * shouldClearSaveableBanner false, since that needs at least one expired item.
         */
        val totalAttempted: Int get() =
            savedToPhotos + savedToCacheOnly + alreadySaved + failed + expired

        /**
         * True when every attempted item expired and none succeeded.
         */
        val shouldClearSaveableBanner: Boolean get() =
            expired > 0 &&
                savedToPhotos == 0 &&
                savedToCacheOnly == 0 &&
                alreadySaved == 0 &&
                failed == 0
    }

    /**
     * rateLimited can be true alongside any outcome, not only RATE_LIMITED.
     */
    private data class SaveStep(
        val outcome: WorkItemOutcome,
        val rateLimited: Boolean = false
    )

    /**
     * The request is the first one that listed this fingerprint. Its download and TTL checks apply
     * to the item.
     */
    private data class SaveWorkItem(
        val request: OriginalRequestDto,
        val fingerprintId: String
    )
}
