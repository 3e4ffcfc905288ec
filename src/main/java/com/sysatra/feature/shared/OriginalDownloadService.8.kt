package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.DownloadRateLimitException
import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.common.OriginalCaptureMetadata
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

@Singleton
class OriginalDownloadService @Inject constructor(
    private val originalRequestStore: OriginalRequestStore,
    private val originalImageCache: OriginalImageCache,
    private val mediaStoreAlbumExporter: MediaStoreAlbumExporter,
) {

    // Writes the still and the live video as separate media entries; returns the still's
    // media id, or null if either write fails.
    private suspend fun writeStillAndVideoSeparately(
        fingerprintId: String,
        stillBytes: ByteArray,
        liveBytes: ByteArray,
        captureHint: OriginalCaptureMetadata?,
    ): Long? {
        val stillId = mediaStoreAlbumExporter.writeOriginalReturningMediaId(
            fingerprintId,
            stillBytes,
            captureHint = captureHint,
        ) ?: return null
        // If this write fails, the still written above is not removed.
        mediaStoreAlbumExporter.writeVideoReturningMediaId(
            "$fingerprintId-live",
            liveBytes,
        ) ?: return null
        return stillId
    }

    private suspend fun refreshRequestStatusAfterDownload(request: OriginalRequestDto) {
        // On an empty id list, all() is true, so the request is marked fulfilled.
        val allCached = request.photoFingerprintIds().all { hasCached(it) }
        originalRequestStore.markStatus(
            request.requestId,
            if (allCached) "fulfilled" else "available",
        )
    }

    private suspend fun refreshRequestStatusAfterPhotos(request: OriginalRequestDto) {
        // Blank ids are dropped so they cannot keep a request from being fulfilled.
        val fingerprintIds = request.photoFingerprintIds().filter { it.isNotBlank() }
        // With no usable ids the request stays available, unlike the cache check above.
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

    private suspend fun hasCached(fingerprintId: String): Boolean = originalImageCache.has(fingerprintId)

    /**
     * One rate-limited part marks the combined outcome as rate limited.
     */
    private fun DownloadOutcome.plus(other: DownloadOutcome): DownloadOutcome = DownloadOutcome(
        downloaded = downloaded + other.downloaded,
        alreadyCached = alreadyCached + other.alreadyCached,
        failed = failed + other.failed,
        savedToPhotos = savedToPhotos + other.savedToPhotos,
        rateLimited = rateLimited || other.rateLimited,
    )

    /**
     * A 429 counts only when it carries the DOWNLOAD_RATE_LIMITED marker; other 429s and all other
     * errors return false.
     */
    private fun Throwable.isDownloadRateLimited(): Boolean {
        if (this is DownloadRateLimitException) return true
        if (this is ApiException) {
            if (code != 429) return false
            if (payload?.error == "DOWNLOAD_RATE_LIMITED") return true
            return message?.contains("DOWNLOAD_RATE_LIMITED") == true
        }
        if (this is HttpException && code() == 429) {
            // The error body can be read only once, and a failed read becomes an empty string, so
            // the result is false.
            val body = runCatching { response()?.errorBody()?.string() }.getOrNull().orEmpty()
            return body.contains("DOWNLOAD_RATE_LIMITED")
        }
        return false
    }

}
