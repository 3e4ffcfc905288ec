package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.feature.common.LiveMotionDownloadService
import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.common.OriginalCaptureMetadata
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class OriginalDownloadService @Inject constructor(
    private val originalImageCache: OriginalImageCache,
    private val authTokenStore: AuthTokenStore,
    private val savedFingerprintStore: OriginalSavedFingerprintStore,
    private val mediaStoreAlbumExporter: MediaStoreAlbumExporter
) {
    /**
     * One lock covers every save in this singleton. Two calls for the same fingerprint cannot both
     * miss the existing-item lookup and then both write.
     */
    private val photoWriteMutex = Mutex()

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
            // A null current user becomes an empty string, so the blank check below rejects it.
            val requester = ownerUserId ?: authTokenStore.getUserId().orEmpty()
            if (requester.isBlank()) return@withLock false
            // Account switch between lock acquisition and the write.
            if (authTokenStore.getUserId() != requester) return@withLock false
            if (automaticRequest != null) {
                if (!canAutoSave(automaticRequest, requester)) {
                    return@withLock false
                }
                // Only automatic saves skip fingerprints saved before. Explicit saves go on and
                // may reuse an existing item.
                if (savedFingerprintStore.wasEverSavedForCurrentUser(fingerprintId)) {
                    return@withLock false
                }
            }
            val stillBytes = originalImageCache.readBytes(fingerprintId)
                ?: return@withLock false
            val liveBytes = originalImageCache.readLiveMotion(fingerprintId)

            // A live capture whose video is missing from the cache returns false. It is not saved
            // as a still-only photo, so a later call can still write the full motion photo.
            if (liveExpected && liveBytes == null) {
                return@withLock false
            }

            val existingPhotoId = mediaStoreAlbumExporter.findExistingJpegMediaId(
                fingerprintId = fingerprintId,
                originalPresent = liveBytes != null
            )
            // A match found in MediaStore counts as saved. Its capture metadata is updated and the
            // fingerprint is recorded for the owner, so no duplicate is written.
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

            if (liveBytes == null) {
                val photoMediaId = mediaStoreAlbumExporter.writeOriginalReturningMediaId(
                    fingerprintId = fingerprintId,
                    imageBytes = stillBytes,
                    captureMetadata = captureHint
                )
                // A null media id means the write failed. Nothing is recorded, and the call
                // returns false.
                if (photoMediaId != null) {
                    savedFingerprintStore.mark(requester, fingerprintId, photoMediaId.toString())
                }
                return@withLock photoMediaId != null
            }

            // When muxing fails, the still and the video are written as separate items rather than
            // dropping the video. Success then depends only on the still's media id.
            val muxedJpeg = MotionPhotoMuxer.mux(stillBytes, liveBytes)
            if (muxedJpeg == null) {
                Log.w(
                    "OriginalDownload",
                    "motion_photo_mux failed fp=$fingerprintId still=${stillBytes.size} " +
                        "jpeg=${MotionPhotoExtractor.isJpeg(stillBytes)} " +
                        "heic=${MotionPhotoExtractor.isHeic(stillBytes)} " +
                        "video=${liveBytes.size} ftyp=${LiveMotionDownloadService.hasFtyp(liveBytes)}"
                )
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

            // This value is used only for the log. It prints as null when no frame size can be
            // read.
            val jpegDims = ImageDisplayOrientation.jpegSofSize(muxedJpeg)
                ?.let { "${it.first}x${it.second}" }
            Log.i(
                "OriginalDownload",
                "motion_photo_mux fp=$fingerprintId still=${stillBytes.size} heic=${MotionPhotoExtractor.isHeic(stillBytes)} " +
                    "video=${liveBytes.size} out=${muxedJpeg.size} jpeg=$jpegDims"
            )
            val photoMediaId = mediaStoreAlbumExporter.writeJpegReturningMediaId(
                fingerprintId = fingerprintId,
                imageBytes = muxedJpeg,
                includePending = true,
                captureMetadata = captureHint
            )
            if (photoMediaId != null) {
                savedFingerprintStore.mark(requester, fingerprintId, photoMediaId.toString())
            }
            photoMediaId != null
        }
    }

}
