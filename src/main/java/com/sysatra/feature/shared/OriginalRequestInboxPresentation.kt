/*
 * Turns an OriginalRequestDto and the inbox tab it appears in into one
 * OriginalRequestInboxStatusHint. The choice is made first by server status, then by tab,
 * partial-decline and partial-fulfillment flags, pending Live motion, and time to expiry.
 * showSaveToPhotos gates the save action on the same Sent, AVAILABLE and no-Live-motion condition
 * that makes statusHint skip LivePreparing, so changes to one must be mirrored in the other.
 * expiresIntervalLabel and expiresWithin parse expiresAt as an ISO-8601 instant and tolerate null
 * or unparseable values. The object is stateless, and callers can pass a fixed current time.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus

import java.time.Instant

/**
 * Maps an original request and the inbox tab it is shown in to the status hint for its row.
 */
object OriginalRequestInboxPresentation {

    /**
     * 48 hours expressed in milliseconds (172,800,000). The L suffix on the last factor makes the
     * final multiplication Long.
     */
    private const val EXPIRE_SOON_MS = 48 * 60 * 60 * 1000L
    /**
     * A fixed label that is not derived from expiresAt. Every branch that returns ReadyWindow
     * shows "7d" regardless of the actual expiry.
     */
    private const val READY_WINDOW = "7d"

    /**
     * @param hasPendingLiveMotion when true a sent, available request still has Live motion in
     *        flight — surface `LivePreparing` instead of offering 保存到相册.
     */
    fun statusHint(
        request: OriginalRequestDto,
        kind: OriginalRequestInboxKind,
        nowEpochMillis: Long = System.currentTimeMillis(),
        hasPendingLiveMotion: Boolean = false,
    ): OriginalRequestInboxStatusHint {
        // Only the Sent tab is the requester's view. The Pending and Handled tabs are both treated
        // as the photographer's side.
        val viewerIsPhotographer = kind != OriginalRequestInboxKind.Sent
        val name = request.counterparty.displayName
        // Floors the requested count at 1 so a total is never shown as 0. For example, a
        // photoCount of 0 gives a total of 1.
        val requested = maxOf(request.photoCount, 1)
        // This when is an expression with no else branch, so it must cover every status. Adding a
        // value to OriginalRequestStatus will not compile until a branch is added here.
        return when (request.statusEnum()) {
            OriginalRequestStatus.PENDING -> if (viewerIsPhotographer) {
                OriginalRequestInboxStatusHint.PendingReceived(
                    name = name,
                    interval = expiresIntervalLabel(request.expiresAt, nowEpochMillis),
                )
            } else {
                OriginalRequestInboxStatusHint.ExpiresIn(
                    expiresIntervalLabel(request.expiresAt, nowEpochMillis),
                )
            }
            // Order matters: the Handled-and-partial case must come before plain Handled, or it is
            // never reached. The Pending and Sent tabs fall through to the variants that carry the
            // counterparty's name.
            OriginalRequestStatus.UPLOADING -> when {
                kind == OriginalRequestInboxKind.Handled && request.isPartialDecline() ->
                    OriginalRequestInboxStatusHint.UploadingHandledPartial(
                        approved = request.approvedPhotoCount(),
                        total = requested,
                    )
                kind == OriginalRequestInboxKind.Handled ->
                    OriginalRequestInboxStatusHint.UploadingHandled
                request.isPartialDecline() ->
                    OriginalRequestInboxStatusHint.UploadingPartial(
                        name = name,
                        approved = request.approvedPhotoCount(),
                        total = requested,
                    )
                else ->
                    OriginalRequestInboxStatusHint.Uploading(name)
            }
            // Branch order sets priority: LivePreparing on Sent first, then partial decline, then
            // partial fulfillment, then Sent expiry, then the fixed window. Partial-fulfillment
            // totals take the larger of photoCount and delivered plus unavailable; for example, 5
            // requested, 4 delivered and 3 unavailable give a total of 7.
            OriginalRequestStatus.AVAILABLE -> when {
                // Live motion still in flight on the sender side: don't offer saving yet.
                kind == OriginalRequestInboxKind.Sent && hasPendingLiveMotion ->
                    OriginalRequestInboxStatusHint.LivePreparing
                request.isPartialDecline() && kind == OriginalRequestInboxKind.Handled ->
                    OriginalRequestInboxStatusHint.PartialApprovedByMe(
                        approved = request.approvedPhotoCount(),
                        total = requested,
                    )
                request.isPartialDecline() ->
                    OriginalRequestInboxStatusHint.PartialDeclinedReady(
                        ready = request.deliveredPhotoCount(),
                        total = requested,
                    )
                request.isPartialFulfillment() && kind == OriginalRequestInboxKind.Handled ->
                    OriginalRequestInboxStatusHint.PartialUnfulfillableHandled(
                        ready = request.deliveredPhotoCount(),
                        total = maxOf(request.photoCount, request.deliveredPhotoCount() + request.unavailablePhotoCount()),
                    )
                request.isPartialFulfillment() ->
                    OriginalRequestInboxStatusHint.PartialUnfulfillableReady(
                        ready = request.deliveredPhotoCount(),
                        total = maxOf(request.photoCount, request.deliveredPhotoCount() + request.unavailablePhotoCount()),
                    )
                // The countdown appears only on the Sent tab and only when expiry falls within 48
                // hours. For example, 30 hours left shows "1d" and 10 hours left shows "10h".
                kind == OriginalRequestInboxKind.Sent &&
                        expiresWithin(request.expiresAt, nowEpochMillis, EXPIRE_SOON_MS) ->
                    OriginalRequestInboxStatusHint.ExpiresIn(
                        expiresIntervalLabel(request.expiresAt, nowEpochMillis),
                    )
                else ->
                    OriginalRequestInboxStatusHint.ReadyWindow(READY_WINDOW)
            }
            // A rejection is phrased as "by me" only on the Handled tab. The Pending and Sent tabs
            // both name the counterparty.
            OriginalRequestStatus.REJECTED -> if (kind == OriginalRequestInboxKind.Handled) {
                OriginalRequestInboxStatusHint.RejectedByMe
            } else {
                OriginalRequestInboxStatusHint.RejectedByPhotographer(name)
            }
            OriginalRequestStatus.EXPIRED ->
                OriginalRequestInboxStatusHint.Expired(name)
            OriginalRequestStatus.UNFULFILLABLE -> if (kind == OriginalRequestInboxKind.Handled) {
                OriginalRequestInboxStatusHint.UnfulfillableHandled
            } else {
                OriginalRequestInboxStatusHint.Unfulfillable
            }
            // The photographer's tabs report that the other side cancelled, while the Sent tab
            // reports the viewer's own cancellation.
            OriginalRequestStatus.CANCELLED -> if (viewerIsPhotographer) {
                OriginalRequestInboxStatusHint.CancelledByOther
            } else {
                OriginalRequestInboxStatusHint.CancelledByMe
            }
            OriginalRequestStatus.REVOKED ->
                OriginalRequestInboxStatusHint.Revoked(name)
            // On the photographer's tabs a fulfilled request shows the fixed ready window, while
            // the requester sees Saved.
            OriginalRequestStatus.FULFILLED -> if (viewerIsPhotographer) {
                OriginalRequestInboxStatusHint.ReadyWindow(READY_WINDOW)
            } else {
                OriginalRequestInboxStatusHint.Saved
            }
            // Shown as Saving on every tab, including Pending and Handled.
            OriginalRequestStatus.DOWNLOADING ->
                OriginalRequestInboxStatusHint.Saving
        }
    }

    /** 保存到相册 is only offered on the Sent tab for available requests with no pending Live motion. */
    fun showSaveToPhotos(
        request: OriginalRequestDto,
        kind: OriginalRequestInboxKind,
        hasPendingLiveMotion: Boolean = false,
    ): Boolean {
        // These three checks must stay in step with the LivePreparing branch of statusHint. If
        // they drift apart, a row could offer saving while its hint says Live motion is still
        // preparing.
        if (kind != OriginalRequestInboxKind.Sent) return false
        if (request.statusEnum() != OriginalRequestStatus.AVAILABLE) return false
        if (hasPendingLiveMotion) return false
        return true
    }

    /** Human interval until [expiresAt], e.g. `7d`, `23h`. */
    fun expiresIntervalLabel(expiresAt: String?, nowEpochMillis: Long): String {
        // A null or unparseable expiresAt becomes null, and the next line then falls back to now,
        // giving a delta of 0.
        val expiresMs = expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // Past expiries clamp to 0 instead of going negative.
        val deltaMs = ((expiresMs ?: nowEpochMillis) - nowEpochMillis).coerceAtLeast(0L)
        // Integer division truncates, so 47 hours 59 minutes counts as 47 hours.
        val hours = (deltaMs / (60 * 60 * 1000)).toInt()
        return when {
            // Days are also truncated: 47 hours shows "1d", and 24 hours shows "1d". Anything
            // under one hour, including an expired or missing timestamp, is raised to "1h".
            hours >= 24 -> "${hours / 24}d"
            else -> "${hours.coerceAtLeast(1)}h"
        }
    }

    private fun expiresWithin(expiresAt: String?, nowEpochMillis: Long, windowMs: Long): Boolean {
        // A missing or unparseable timestamp returns false, so the Sent countdown branch is
        // skipped.
        val expiresMs = expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return false
        val delta = expiresMs - nowEpochMillis
        // The range includes a delta of exactly 0 and excludes both already-past times and exactly
        // 48 hours.
        return delta in 0 until windowMs
    }
}
