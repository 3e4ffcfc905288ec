/*
 * Downloads the originals for one outgoing original request on behalf of the signed-in user and
 * tallies the result in a DownloadOutcome. Blank credentials, a changed user, incoming or foreign
 * requests and statuses other than available, downloading or fulfilled all stop it before any
 * work. Otherwise it marks the request downloading, fetches the download URLs and handles each one
 * as skipped, counted from cache or downloaded through downloadOne. The signed-in user is checked
 * again before each step, and a rate limit ends the whole run early.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.core.network.DownloadRateLimitException
import com.sysatra.feature.common.OriginalCaptureMetadata
import java.util.Locale

/**
 * Each early rejection returns the newly constructed outcome unchanged, so the caller sees the
 * same result for a rejection as for nothing done.
 */
internal suspend fun OriginalDownloadService.downloadOriginal(
    expectedUserId: String?,
    authToken: String,
    request: OriginalRequestDto,
    updateRequestStatus: Boolean,
    captureByFingerprint: Map<String, OriginalCaptureMetadata>
): OriginalDownloadService.DownloadOutcome {
    var outcome = OriginalDownloadService.DownloadOutcome()
    // With a null expectedUserId the current user id is used, so the identity checks below only
    // catch a switch that happens during the run.
    val userId = expectedUserId ?: authTokenStore.getUserId().orEmpty()
    if (authToken.isBlank() || userId.isBlank()) return outcome

    // Never download once the signed-in user has changed.
    if (authTokenStore.getUserId() != userId) return outcome

    if (!request.isOutgoing) return outcome

    val requesterUserId = request.requesterUserId
    // A blank requester id is accepted; only a different, non-blank requester is rejected.
    if (!requesterUserId.isNullOrBlank() && requesterUserId != userId) {
        return outcome
    }

    val status = request.statusEnum()
    if (status != OriginalRequestStatus.AVAILABLE &&
        status != OriginalRequestStatus.DOWNLOADING &&
        status != OriginalRequestStatus.FULFILLED
    ) {
        return outcome
    }

    // The request is marked downloading whether or not updateRequestStatus is set, but it is reset
    // to available on failure only when updateRequestStatus is set and the user is unchanged.
    originalRequestStore.markStatus(request.requestId, OriginalRequestStatus.DOWNLOADING.name.lowercase(Locale.ROOT))

    val response = try {
        sysaTraRepository.getOriginalDownloadUrls(request.requestId)
    } catch (exception: Exception) {
        if (updateRequestStatus && authTokenStore.getUserId() == userId) {
            originalRequestStore.markStatus(
                request.requestId,
                OriginalRequestStatus.AVAILABLE.name.lowercase(Locale.ROOT)
            )
        }
        // Only a rate-limit failure is counted, as one failure with rateLimited set; any other
        // exception returns the outcome unchanged.
        return if (exception.isDownloadRateLimited()) outcome.copy(failed = outcome.failed + 1, rateLimited = true) else outcome
    }

    if (authTokenStore.getUserId() != userId) return outcome
    val requestedFingerprintIds = request.photoFingerprintIds()
    val shouldSaveToPhotos = updateRequestStatus && canAutoSave(request, userId)
    // coerceAtLeast keeps the save total at one or more, so an empty URL list still begins a
    // request save with a total of 1.
    if (shouldSaveToPhotos) progressStore.beginRequestSave(
        request.requestId,
        response.urls.size.coerceAtLeast(1)
    )
    try {
        val total = response.urls.size
        // Every path that finishes an item while saving calls markRequestPhotoDone, which keeps
        // the done count in step with the total passed to beginRequestSave.
        response.urls.forEachIndexed { index, item ->
            if (authTokenStore.getUserId() != userId) {
                // This return leaves the whole function, not just the lambda, and the finally
                // block still ends the request save.
                return outcome
            }

            // Never re-save a fingerprint that was already saved for the current user.
            if (shouldSaveToPhotos && savedFingerprintStore.wasEverSavedForCurrentUser(item.photoId)) {
                progressStore.markRequestPhotoDone(request.requestId)
                return@forEachIndexed
            }

            // An original that is already cached is counted without downloading it again.
            if (hasCached(item.photoId)) {
                if (item.hasLiveMotionAvailable) {
                    originalImageCache.markLiveMotionExpected(item.photoId)
                    if (!originalImageCache.hasLiveMotion(item.photoId)) {
                        try {
                            downloadLiveMotionIfAvailable(request, item, authToken)
                        } catch (exception: DownloadRateLimitException) {
                            outcome = outcome.copy(failed = outcome.failed + 1, rateLimited = true)
                            if (shouldSaveToPhotos) progressStore.markRequestPhotoDone(request.requestId)
                            return outcome
                        }
                    }
                }
                outcome = outcome.copy(alreadyCached = outcome.alreadyCached + 1)
                if (shouldSaveToPhotos) {
                    val savedCached = saveCachedFingerprintToPhotos(
                        fingerprintId = item.photoId,
                        liveExpected = item.hasLiveMotionAvailable,
                        captureHint = captureByFingerprint[item.photoId],
                        automaticRequest = request,
                        ownerUserId = userId
                    )
                    if (savedCached) {
                        outcome = outcome.copy(savedToPhotos = outcome.savedToPhotos + 1)
                    }
                }
                if (shouldSaveToPhotos) progressStore.markRequestPhotoDone(request.requestId)
                return@forEachIndexed
            }

            if (item.photoId !in requestedFingerprintIds) {
                if (shouldSaveToPhotos) progressStore.markRequestPhotoDone(request.requestId)
                return@forEachIndexed
            }

            // photoIndex is 1-based: the first of 3 URLs is reported as 1 of 3.
            progressStore.begin(
                fingerprintId = item.photoId,
                photoIndex = index + 1,
                photoTotal = total
            )
            val saved = try {
                val capture = captureByFingerprint[item.photoId]
                downloadOne(
                    request = request,
                    item = item,
                    authToken = authToken,
                    autoSave = shouldSaveToPhotos,
                    ownerUserId = userId,
                    captureHint = capture
                )
            } catch (exception: DownloadRateLimitException) {
                progressStore.end()
                outcome = outcome.copy(failed = outcome.failed + 1, rateLimited = true)
                if (shouldSaveToPhotos) {
                    progressStore.markRequestPhotoDone(request.requestId)
                }
                return outcome
            } catch (exception: Exception) {
                // Any other error becomes null, which is counted as a failure, and the loop moves
                // on to the next item.
                null
            }
            progressStore.end()
            outcome =
                when (saved) {
                    null -> outcome.copy(failed = outcome.failed + 1)
                    true -> outcome.copy(
                        downloaded = outcome.downloaded + 1,
                        savedToPhotos = outcome.savedToPhotos + if (shouldSaveToPhotos) 1 else 0
                    )
                    false -> outcome.copy(downloaded = outcome.downloaded + 1)
                }
            if (shouldSaveToPhotos) progressStore.markRequestPhotoDone(request.requestId)
        }
    } finally {
        if (shouldSaveToPhotos) progressStore.endRequestSave(request.requestId)
    }

    // The final status refresh happens only when status updates are wanted and the user has not
    // changed.
    if (updateRequestStatus && authTokenStore.getUserId() == userId) {
        refreshRequestStatusAfterDownload(request)
    }
    return outcome
}
