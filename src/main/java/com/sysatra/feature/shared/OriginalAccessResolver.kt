/*
 * Picks one access state for a photo's original from local flags and the list of original
 * requests. The checks run in a fixed order and return at the first match. Local state (saved,
 * then cached) short-circuits every request check. Requests are then narrowed to the album and
 * tested for pending, downloadable and terminal states in turn, so a pending request hides a
 * downloadable or declined one for the same photo.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus

/**
 * Original-access state for a photo viewer surface.
 * Priority: saved → cached → pending → ready to download → declined → requestable.
 */
object OriginalAccessResolver {
    /**
     * isPendingForPhoto requires a request status in this set.
     */
    private val pendingStatuses = setOf(
        OriginalRequestStatus.PENDING,
        OriginalRequestStatus.UPLOADING,
        OriginalRequestStatus.DOWNLOADING,
    )

    /**
     * A request in one of these statuses yields Declined only when it is outgoing and covers the
     * photo.
     */
    private val terminalStatuses = setOf(
        OriginalRequestStatus.REJECTED,
        OriginalRequestStatus.EXPIRED,
        OriginalRequestStatus.UNFULFILLABLE,
        OriginalRequestStatus.REVOKED,
    )

    /**
     * nowEpochMillis is read only by the download TTL check and defaults to the system clock.
     */
    fun resolve(
        albumId: String,
        fingerprintId: String,
        photographerId: String,
        hasLocalOriginal: Boolean,
        isSavedToPhotos: Boolean,
        isCached: Boolean,
        requests: List<OriginalRequestDto>,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): PhotoViewerOriginalAccess {
        if (hasLocalOriginal || isSavedToPhotos) {
            return PhotoViewerOriginalAccess.AlreadySaved
        }
        if (isCached) {
            return PhotoViewerOriginalAccess.CachedReadyToSave
        }

        // Requests for other albums are ignored entirely, even if they name the same fingerprint.
        val albumRequests = requests.filter { it.albumId == albumId }

        if (albumRequests.any { isPendingForPhoto(it, fingerprintId, photographerId) }) {
            return PhotoViewerOriginalAccess.Pending
        }

        if (albumRequests.any { isReadyToDownload(it, fingerprintId, nowEpochMillis) }) {
            return PhotoViewerOriginalAccess.ReadyToDownload
        }

        if (albumRequests.any { isTerminalForPhoto(it, fingerprintId) }) {
            return PhotoViewerOriginalAccess.Declined
        }

        return PhotoViewerOriginalAccess.Requestable
    }

    /**
     * No isOutgoing check applies here. A request scoped to the photographer also counts when it
     * does not list this fingerprint, unless it marks the photo as unfulfillable or rejected.
     */
    private fun isPendingForPhoto(
        request: OriginalRequestDto,
        fingerprintId: String,
        photographerId: String,
    ): Boolean {
        if (request.statusEnum() !in pendingStatuses) return false
        if (request.isPhotoUnfulfillable(fingerprintId)) return false
        if (request.isPhotoRejected(fingerprintId)) return false
        if (request.coversFingerprint(fingerprintId)) return true
        return request.coversAlbumScopePhotographer(photographerId)
    }

    private fun isReadyToDownload(
        request: OriginalRequestDto,
        fingerprintId: String,
        nowEpochMillis: Long,
    ): Boolean {
        if (!request.isOutgoing) return false
        val status = request.statusEnum()
        if (status != OriginalRequestStatus.AVAILABLE && status != OriginalRequestStatus.FULFILLED) {
            return false
        }
        // An expired download window falls through, so the photo can end up Declined or
        // Requestable instead.
        if (request.isDownloadTtlExpired(nowEpochMillis)) return false
        return request.isPhotoAvailableForDownload(fingerprintId)
    }

    private fun isTerminalForPhoto(
        request: OriginalRequestDto,
        fingerprintId: String,
    ): Boolean {
        // A per-photo unfulfillable mark counts as declined even while the request status itself
        // is not terminal, as long as the request covers the fingerprint.
        if (!request.isOutgoing) return false
        if (!request.coversFingerprint(fingerprintId)) return false
        return request.statusEnum() in terminalStatuses || request.isPhotoUnfulfillable(fingerprintId)
    }
}
