package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.feature.common.OriginalCaptureMetadata
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class OriginalDownloadService @Inject constructor(
    private val originalRequestStore: OriginalRequestStore,
    private val progressStore: OriginalDownloadProgressStore,
    private val authTokenStore: AuthTokenStore,
) {

    suspend fun drainAvailableOriginals(
        albumId: String,
        authToken: String,
        captureByFingerprint: Map<String, OriginalCaptureMetadata>,
        expectedUserId: String?,
    ): DownloadOutcome =
        withContext(Dispatchers.IO) {
            drainAvailableOriginalsInIo(
                expectedUserId,
                authToken,
                captureByFingerprint,
                albumId,
            )
        }

    suspend fun download(
        request: OriginalRequestDto,
        authToken: String,
        captureByFingerprint: Map<String, OriginalCaptureMetadata> = emptyMap(),
        updateRequestStatus: Boolean = true,
        expectedUserId: String? = null,
    ): DownloadOutcome =
        withContext(Dispatchers.IO) {
            downloadInIo(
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
            saveCachedOriginalsToPhotosInIo(
                expectedUserId,
                fingerprintIds,
                captureByFingerprint,
                progressRequestId,
            )
        }

    suspend fun saveRequestOriginalsToPhotos(request: OriginalRequestDto): SaveOutcome {
        val expectedUserId = authTokenStore.getUserId().orEmpty()
        if (expectedUserId.isBlank() || request.isOutgoing != true) {
            // Rejected requests return one missing entry without touching request status or
            // progress.
            return SaveOutcome(missingCache = 1)
        }
        if (
            !request.requesterUserId.isNullOrBlank() &&
            request.requesterUserId != expectedUserId
        ) {
            return SaveOutcome(missingCache = 1)
        }

        // Falls back to fingerprint ids when availablePhotoIds is null, empty, or only blank
        // entries.
        val ids = request.availablePhotoIds
            ?.filter { it.isNotBlank() }
            ?.takeIf { it.isNotEmpty() }
            ?: request.photoFingerprintIds()

        // Locale.ROOT keeps the stored value "downloading" under any device locale.
        originalRequestStore.markStatus(request.requestId, "DOWNLOADING".lowercase(Locale.ROOT))
        // At least 1, so the progress total is never zero when the id list is empty.
        progressStore.beginRequestSave(request.requestId, ids.size.coerceAtLeast(1))
        return try {
            val accessToken = authTokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
            // The network download is skipped when every id is already cached or no access token
            // is stored.
            val needsDownload = ids.any { !hasCached(it) }
            val download =
                if (accessToken != null && needsDownload) {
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
            // Only the rate-limit flag is merged from the download; all other counts come from the
            // save step.
            save.copy(rateLimited = download.rateLimited || save.rateLimited)
        } finally {
            // Only refresh the request status if the same user is still signed in.
            if (authTokenStore.getUserId() == expectedUserId) {
                refreshRequestStatusAfterPhotos(request)
            }
            // Runs even when a step throws or the user changed, so every beginRequestSave is
            // paired with an end.
            progressStore.endRequestSave(request.requestId)
        }
    }

}
