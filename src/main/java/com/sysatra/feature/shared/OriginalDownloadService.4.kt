package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.feature.common.MediaStoreAlbumExporter
import javax.inject.Singleton

@Singleton
class OriginalDownloadService(
    internal val originalImageCache: OriginalImageCache,
    private val profilePreferencesStore: ProfilePreferencesStore,
    internal val authTokenStore: AuthTokenStore,
    internal val mediaStoreAlbumExporter: MediaStoreAlbumExporter,
) {

    internal enum class WorkItemOutcome {
        SAVED_TO_PHOTOS,
        SAVED_TO_CACHE_ONLY,
        ALREADY_SAVED,
        EXPIRED,
        FAILED,
        RATE_LIMITED,
    }

    // Checks the cache, downloads the original when needed and allowed, and saves it to Photos.
    internal suspend fun saveOneWorkItem(
        item: SaveWorkItem,
        authToken: String,
        forceToPhotos: Boolean,
        allowNetwork: Boolean,
        ownerUserId: String,
    ): SaveStep {
        // If the signed-in user changed since this item was queued, fail instead of saving it
        // under another account.
        if (authTokenStore.getUserId() != ownerUserId) {
            return SaveStep(WorkItemOutcome.FAILED)
        }
        val fingerprintId = item.fingerprintId
        // An expired download window only matters when nothing is cached; a cached original can
        // still be saved.
        if (item.request.isDownloadTtlExpired() && !hasCached(fingerprintId)) {
            return SaveStep(WorkItemOutcome.EXPIRED)
        }
        var rateLimited = false
        if (!hasCached(fingerprintId) && allowNetwork) {
            rateLimited = download(item.request, authToken, bypassCache = false, ownerUserId = ownerUserId).rateLimited
        }
        // The cache is checked again after the download attempt, because only the cache shows
        // whether it worked.
        if (!hasCached(fingerprintId)) {
            val failed =
                when {
                    // Rate limiting is reported ahead of expiry so the caller can tell a retryable
                    // failure apart.
                    rateLimited -> WorkItemOutcome.RATE_LIMITED
                    item.request.isDownloadTtlExpired() -> WorkItemOutcome.EXPIRED
                    else -> WorkItemOutcome.FAILED
                }
            return SaveStep(failed, rateLimited)
        }

        val shouldSave = forceToPhotos || profilePreferencesStore.isOriginalAutoSaveEnabled()
        if (!shouldSave) {
            return SaveStep(WorkItemOutcome.SAVED_TO_CACHE_ONLY, rateLimited)
        }

        val isSaved = isSavedToPhotos(fingerprintId)
        // A recorded save whose MediaStore entry is gone counts as not saved.
        val alreadyInMediaStore = isSaved &&
            mediaStoreAlbumExporter.findExistingJpegMediaId(
                fingerprintId,
                expectsLiveMotion = originalImageCache.expectsLiveMotion(fingerprintId),
            ) != null

        if (!alreadyInMediaStore) {
            val savedToPhotos =
                saveCachedFingerprintToPhotos(
                    fingerprintId,
                    expectsLiveMotion = originalImageCache.expectsLiveMotion(fingerprintId),
                    ownerUserId = ownerUserId,
                )
            return SaveStep(if (savedToPhotos) WorkItemOutcome.SAVED_TO_PHOTOS else WorkItemOutcome.FAILED, rateLimited)
        }

        // Saves again even when an entry exists; success reports ALREADY_SAVED.
        val savedAgain = saveCachedFingerprintToPhotos(
            fingerprintId,
            expectsLiveMotion = originalImageCache.expectsLiveMotion(fingerprintId),
            ownerUserId = ownerUserId,
        )
        return SaveStep(if (savedAgain) WorkItemOutcome.ALREADY_SAVED else WorkItemOutcome.FAILED, rateLimited)
    }
}
