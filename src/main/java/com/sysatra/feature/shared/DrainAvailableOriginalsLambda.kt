/*
 * Drains one user's stored outgoing original-photo requests that are ready, merging per-request
 * results into one DownloadOutcome through service.plus. A request whose fingerprints are all
 * cached is served from cache; otherwise it is downloaded with the auth token. The signed-in user
 * id is rechecked before each request, so an account change ends the loop with the partial total.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.feature.common.OriginalCaptureMetadata
import com.sysatra.feature.shared.OriginalDownloadService.DownloadOutcome

internal class DrainAvailableOriginalsLambda(
    private val expectedUserId: String?,
    private val service: OriginalDownloadService,
    private val authToken: String,
    private val captureByFingerprint: Map<String, OriginalCaptureMetadata>,
    private val albumId: String?,
) {
    suspend operator fun invoke(): DownloadOutcome {
        // With no expected user, the signed-in id is used, so the check below fails only if the
        // account changes between the two reads.
        val userId = expectedUserId ?: service.authTokenStore.getUserId().orEmpty()
        if (authToken.isBlank() || userId.isBlank()) return DownloadOutcome()
        if (service.authTokenStore.getUserId() != userId) return DownloadOutcome()
        var total = DownloadOutcome()
        // A null albumId matches requests from every album.
        service.originalRequestStore.allRequests().filter { dto ->
            dto.isOutgoing && (albumId == null || dto.albumId == albumId) &&
                dto.statusEnum().let { status ->
                    status == OriginalRequestStatus.AVAILABLE ||
                        status == OriginalRequestStatus.DOWNLOADING ||
                        status == OriginalRequestStatus.FULFILLED
                }
        }.forEach { dto ->
            // Stop draining once the signed-in user is no longer the one we started for.
            if (service.authTokenStore.getUserId() != userId) return total
            dto.requesterUserId?.let { requesterId ->
                if (requesterId.isNotBlank() && requesterId != userId) return@forEach
            }
            // An empty fingerprint list gives false here, so such a request takes the cached path.
            val needsRemoteDownload = dto.photoFingerprintIds().any { fingerprintId ->
                !service.hasCached(fingerprintId)
            }
            if (!needsRemoteDownload) {
                total = service.plus(
                    total,
                    service.maybeAutoSaveCached(
                        request = dto,
                        fingerprintIds = dto.photoFingerprintIds(),
                        captureByFingerprint = captureByFingerprint,
                        owner = userId,
                    ),
                )
                if (service.authTokenStore.getUserId() == userId) {
                    service.refreshRequestStatusAfterDownload(dto)
                }
                return@forEach
            }
            val outcome = service.download(
                request = dto,
                authToken = authToken,
                captureByFingerprint = captureByFingerprint,
                expectedUserId = userId,
            )
            total = service.plus(total, outcome)
            // This return leaves invoke itself, so no further requests are tried after a rate
            // limit.
            if (outcome.rateLimited) return total
        }
        return total
    }
}
