/*
 * Saves cached originals for one account into the device Photos library and returns how many were
 * newly saved, already present, failed or missing from the cache. The account is checked before
 * the loop and again before each item. Items already in Photos with a matching entry are saved
 * again, and only others need a cached original. Per-item progress goes to progressStore when a
 * request id is given.
 */
package com.sysatra.feature.shared

import com.sysatra.feature.common.OriginalCaptureMetadata

internal suspend fun OriginalDownloadService.saveCachedOriginalsToPhotosInIo(
    expectedUserId: String,
    fingerprintIds: Collection<String>,
    captureByFingerprint: Map<String, OriginalCaptureMetadata>,
    progressRequestId: String?,
): OriginalDownloadService.SaveOutcome {
    // Early exits count every raw input entry as failed, so ["a","a",""] gives failed = 3.
    if (expectedUserId.isBlank()) return OriginalDownloadService.SaveOutcome(failed = fingerprintIds.size)
    if (authTokenStore.getUserId() != expectedUserId) return OriginalDownloadService.SaveOutcome(failed = fingerprintIds.size)
    // Later counts cover only distinct non-blank ids, so that input is processed once, for "a".
    val ids = fingerprintIds.filter { it.isNotBlank() }.distinct()
    val mediaStoreIds = areSavedToPhotos(ids)
    var saved = 0
    var existingSaved = 0
    var failed = 0
    var notCached = 0
    for (id in ids) {
        // The signed-in account may change while saving; such items count as failed.
        if (authTokenStore.getUserId() != expectedUserId) {
            failed++
            continue
        }
        val livePhotoExpected = originalImageCache.expectsLiveMotion(id)
        val existingMediaId = if (id in mediaStoreIds) {
            mediaStoreAlbumExporter.findExistingJpegMediaId(id, isMotionPhoto = livePhotoExpected)
        } else {
            null
        }
        if (existingMediaId != null) {
            // Success here counts as alreadySaved rather than savedToPhotos.
            val repaired = saveCachedFingerprintToPhotos(
                fingerprintId = id,
                liveExpected = livePhotoExpected,
                captureHint = captureByFingerprint[id],
                ownerUserId = expectedUserId,
            )
            if (repaired) existingSaved++ else failed++
            progressRequestId?.takeIf { it.isNotBlank() }?.let(progressStore::markRequestPhotoDone)
            continue
        }
        when {
            !hasCached(id) -> {
                notCached++
            }
            // A live photo is not saved without its cached motion part.
            livePhotoExpected && !originalImageCache.hasLiveMotion(id) -> {
                failed++
            }
            else -> {
                val didSave = saveCachedFingerprintToPhotos(
                    fingerprintId = id,
                    liveExpected = livePhotoExpected,
                    captureHint = captureByFingerprint[id],
                    ownerUserId = expectedUserId,
                )
                if (didSave) saved++ else failed++
            }
        }
        // Items skipped by the account check never reach this line, so their progress is not
        // marked.
        progressRequestId?.takeIf { it.isNotBlank() }?.let(progressStore::markRequestPhotoDone)
    }
    return OriginalDownloadService.SaveOutcome(
        savedToPhotos = saved,
        alreadySaved = existingSaved,
        failed = failed,
        missingCache = notCached,
    )
}
