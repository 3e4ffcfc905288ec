package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalDownloadUrlItemDto
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.network.BlobCryptoMetadata
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.DownloadRateLimitException
import com.sysatra.feature.common.OriginalCaptureMetadata
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OriginalDownloadService @Inject constructor(
    internal val originalImageCache: OriginalImageCache,
    private val blobUploadClient: BlobUploadClient,
    internal val savedFingerprintStore: OriginalSavedFingerprintStore,
) {
    private companion object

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
        // A cached clip counts as success even if the item no longer reports motion.
        if (originalImageCache.hasLiveMotion(key)) return true
        val hasMotion = item.hasLiveMotionAvailable
        if (!hasMotion) return false

        // The clip is marked as expected before the fields are checked, so a missing field still
        // holds this fingerprint back from auto-save until motion is cached.
        originalImageCache.markLiveMotionExpected(key)

        val dekWrapped = item.liveMotionDekWrapped ?: return false
        val nonce = item.liveMotionNonce ?: return false
        val tag = item.liveMotionTag ?: return false
        val token = item.liveMotionDownloadToken ?: return false

        val metadata = BlobCryptoMetadata(
            dekWrapped = dekWrapped,
            nonce = nonce,
            tag = tag,
            contentType = "video/quicktime",
            ciphertextSizeBytes = item.liveMotionCiphertextSizeBytes?.toInt(),
        )
        val downloadUrl = try {
            blobUploadClient.redeemDownloadUrl(downloadToken = token, authToken = authToken)
        } catch (cancellation: DownloadRateLimitException) {
            throw cancellation
        } catch (e: Exception) {
            return false
        }
        val bytes = try {
            blobUploadClient.downloadAndDecrypt(downloadUrl, metadata, request.transferDek)
        } catch (_: Throwable) {
            null
        } ?: return false
        // Empty or non-video bytes are not stored.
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
        if (!canAutoSave(request, owner)) return DownloadOutcome()

        var savedCount = 0
        for (fingerprintId in fingerprintIds) {
            // Checked again on each pass because saving suspends and auto-save may stop being
            // allowed partway through the list.
            if (!canAutoSave(request, owner)) break
            if (savedFingerprintStore.wasEverSavedForCurrentUser(fingerprintId)) continue
            if (!hasCached(fingerprintId)) continue
            val hasLiveMotion = originalImageCache.expectsLiveMotion(fingerprintId)
            // A photo that expects motion waits until its clip is cached, so it is never saved
            // without it.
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
        // This path never counts failures. Skipped fingerprints are simply not counted.
        return DownloadOutcome(
            failedCount = 0,
            autoSavedCount = savedCount,
        )
    }

}
