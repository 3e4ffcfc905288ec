package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalDownloadUrlItemDto
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.network.BlobCryptoMetadata
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.feature.common.OriginalCaptureMetadata
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OriginalDownloadService @Inject constructor(
    private val originalImageCache: OriginalImageCache,
    private val blobUploadClient: BlobUploadClient,
)
{
    private companion object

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
        // All three crypto fields are required; blank values count as missing.
        if (dekWrapped.isNullOrBlank() || nonce.isNullOrBlank() || tag.isNullOrBlank()) {
            return null
        }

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
            blobUploadClient.redeemDownloadUrl(downloadToken, authToken)
        } else {
            return null
        }

        // Download and decrypt the encrypted blob.
        val bytes = this.runCatching {
            blobUploadClient.downloadAndDecrypt(
                signedDownloadUrl = url,
                cryptoMetadata = cryptoMeta,
                transferDek = request.transferDek,
            )
        }.getOrNull() ?: return null

        // Bytes that fail validation are never cached, and any entry already held for this photoId
        // is dropped too, so a later read cannot return it.
        if (!OriginalImageCache.isValidOriginalData(bytes)) {
            originalImageCache.remove(item.photoId)
            return null
        }

        // Cache keyed by fingerprintId (= photoId).
        originalImageCache.store(item.photoId, bytes)

        val liveMotionCached = this.downloadLiveMotionIfAvailable(
            request = request,
            item = item,
            authToken = authToken,
        )
        // A missing live-motion part fails the whole item even though the still image is already
        // cached, and the download is then not acknowledged.
        if (item.hasLiveMotionAvailable && !liveMotionCached) {
            return null
        }

        // Acknowledgement failures are ignored, so the result depends only on download, cache and
        // save.
        this.runCatching {
            blobUploadClient.ackOriginalDownload(
                requestId = request.requestId,
                fingerprintId = item.photoId,
                backendToken = authToken,
            )
        }

        // The acknowledgement is sent before this check, so it happens whether or not the photo is
        // saved.
        if (!autoSave) return false
        return this.saveCachedFingerprintToPhotos(
            fingerprintId = item.photoId,
            liveExpected = item.hasLiveMotionAvailable,
            captureHint = captureHint,
            automaticRequest = request,
            ownerUserId = ownerUserId,
        )
    }

}
