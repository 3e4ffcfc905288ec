/*
 * Checks the pure rules behind the originals inbox. OriginalRequestInboxPresentation turns a
 * request, the tab it sits in and a fixed clock into a status hint and a save-button decision.
 * OriginalSaveableSummaryLogic decides for each fingerprint whether a photo can still be saved,
 * and OriginalRequestsFixtureMapper sorts received and sent requests into the inbox lists.
 * BulkSaveResult sums up a bulk save. The tests that need a request build it through one factory
 * whose expiry is tied to the fixed clock, so the countdown texts stay the same on every run.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestCounterpartyDto
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.feature.shared.OriginalRequestInboxKind.Handled
import com.sysatra.feature.shared.OriginalRequestInboxKind.Pending
import com.sysatra.feature.shared.OriginalRequestInboxKind.Sent
import com.sysatra.feature.shared.OriginalRequestInboxStatusHint as Hint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How an original request's status reads in each inbox tab, and which of its photos can be saved. */
class OriginalRequestRulesTest {
    /**
     * A fixed clock that is passed into every hint; the expiry in request() is built from it, so
     * the time-left texts never depend on the real time.
     */
    private val now = 1_000_000_000_000L

    /**
     * Builds a request with up to three photos: photoIds takes the first photoCount of p1, p2 and
     * p3. The expiry is 30 hours after now (30 × 3,600,000 ms = 108,000,000 ms). Ann (u2) is the
     * counterparty on either tab, and the rejected, unfulfillable and available lists stay null
     * unless they are passed in.
     */
    private fun request(
        status: String,
        photoCount: Int = 3,
        rejected: List<String>? = null,
        unfulfillable: List<String>? = null,
        available: List<String>? = null,
    ) = OriginalRequestDto(
        requestId = "r1",
        albumId = "a1",
        scope = "batch",
        photoIds = listOf("p1", "p2", "p3").take(photoCount),
        photoCount = photoCount,
        status = status,
        purpose = "download",
        createdAt = "2026-01-01T00:00:00Z",
        expiresAt = java.time.Instant.ofEpochMilli(now + 30L * 3_600_000L).toString(),
        counterparty = OriginalRequestCounterpartyDto(userId = "u2", displayName = "Ann"),
        rejectedPhotoIds = rejected,
        unfulfillablePhotoIds = unfulfillable,
        availablePhotoIds = available,
    )

    /**
     * live defaults to false, which is the case where no live motion is still expected for the
     * request.
     */
    private fun hint(dto: OriginalRequestDto, kind: OriginalRequestInboxKind, live: Boolean = false) =
        OriginalRequestInboxPresentation.statusHint(dto, kind, now, live)

    @Test
    fun pendingReadsAsReceivedForThePhotographerAndAsACountdownForTheRequester() {
        // With 30 hours left, both the photographer's received hint and the requester's countdown
        // read "1d".
        assertEquals(Hint.PendingReceived("Ann", "1d"), hint(request("pending"), Pending))
        assertEquals(Hint.ExpiresIn("1d"), hint(request("pending"), Sent))
    }

    @Test
    fun eachLaterStatusNamesWhoActed() {
        assertEquals(Hint.Uploading("Ann"), hint(request("uploading"), Sent))
        assertEquals(Hint.UploadingHandled, hint(request("uploading"), Handled))
        // One photo, p1, is rejected out of three, so the handled hint reports approved = 2 (3 −
        // 1) with total = 3.
        assertEquals(Hint.UploadingHandledPartial(approved = 2, total = 3), hint(request("uploading", rejected = listOf("p1")), Handled))
        assertEquals(Hint.RejectedByMe, hint(request("rejected"), Handled))
        assertEquals(Hint.RejectedByPhotographer("Ann"), hint(request("rejected"), Sent))
        assertEquals(Hint.CancelledByMe, hint(request("cancelled"), Sent))
        assertEquals(Hint.CancelledByOther, hint(request("cancelled"), Handled))
        assertEquals(Hint.Saved, hint(request("fulfilled"), Sent))
        // The photographer's view of a fulfilled request shows a "7d" window, even though
        // expiresAt is only 30 hours away.
        assertEquals(Hint.ReadyWindow("7d"), hint(request("fulfilled"), Handled))
        assertEquals(Hint.Saving, hint(request("downloading"), Sent))
        assertEquals(Hint.Expired("Ann"), hint(request("expired"), Sent))
    }

    @Test
    fun anAvailableRequestOffersSavingOnlyOnTheSentTabOnceLiveMotionArrived() {
        val available = request("available")
        assertEquals(Hint.ExpiresIn("1d"), hint(available, Sent))
        // For the same available request, live = true replaces the countdown with LivePreparing.
        assertEquals(Hint.LivePreparing, hint(available, Sent, live = true))
        assertTrue(OriginalRequestInboxPresentation.showSaveToPhotos(available, Sent))
        // A pending live motion hides the save button, even though the request is available on the
        // Sent tab.
        assertFalse(OriginalRequestInboxPresentation.showSaveToPhotos(available, Sent, hasPendingLiveMotion = true))
        assertFalse(OriginalRequestInboxPresentation.showSaveToPhotos(available, Handled))
        assertFalse(OriginalRequestInboxPresentation.showSaveToPhotos(request("fulfilled"), Sent))
        // A partly declined request counts approved photos for the photographer, ready ones for the requester.
        val partial = request("available", rejected = listOf("p1"), available = listOf("p2", "p3"))
        // For the photographer, three photos minus the rejected p1 gives 2 approved of 3; the
        // requester side is only checked for the hint's type.
        assertEquals(Hint.PartialApprovedByMe(approved = 2, total = 3), hint(partial, Handled))
        assertTrue(hint(partial, Sent) is Hint.PartialDeclinedReady)
    }

    @Test
    fun aPhotoIsSaveableWhenCachedOrDownloadableAndNotYetSaved() {
        // The defaults describe the one baseline that is saveable: not dismissed, not saved, not
        // cached, no pending live motion, not expired, AVAILABLE, downloadable and not
        // unfulfillable. Each assertion below flips one or two of these.
        fun saveable(
            dismissed: Boolean = false,
            saved: Boolean = false,
            cached: Boolean = false,
            livePending: Boolean = false,
            expired: Boolean = false,
            status: OriginalRequestStatus = OriginalRequestStatus.AVAILABLE,
            downloadable: Boolean = true,
        ) = OriginalSaveableSummaryLogic.isFingerprintSaveable(
            "fp", dismissed, saved, cached, livePending, expired, status, downloadable, unfulfillable = false,
        )
        assertTrue(saveable())
        assertFalse(saveable(dismissed = true))
        assertFalse(saveable(saved = true))
        // A cached copy is still not saveable while its live motion is pending.
        assertFalse(saveable(cached = true, livePending = true))
        // A cached copy survives an expired download window; an uncached one does not.
        assertTrue(saveable(cached = true, expired = true, status = OriginalRequestStatus.FULFILLED))
        assertFalse(saveable(expired = true))
        // Without a cached copy, a FULFILLED status on its own blocks saving, even though the
        // window has not expired.
        assertFalse(saveable(status = OriginalRequestStatus.FULFILLED))
        assertFalse(saveable(downloadable = false))
    }

    @Test
    fun theInboxSplitsReceivedRequestsByStatusAndMarksSentOnesAsOutgoing() {
        // copy gives each request its own id, so every inbox list can be checked by id alone.
        val received = listOf(request("pending").copy(requestId = "a"), request("available").copy(requestId = "b"))
        val sent = listOf(request("pending").copy(requestId = "c"))
        val fixture = OriginalRequestsFixtureMapper.toFixture(received, sent)

        // A pending received request goes to pending, an available one to history, and a sent
        // request goes to sent whatever its status.
        assertEquals(listOf("a"), fixture.pending.map { it.requestId })
        assertEquals(listOf("b"), fixture.history.map { it.requestId })
        assertEquals(listOf("c"), fixture.sent.map { it.requestId })
        assertTrue(fixture.sent.single().isOutgoing)
        assertFalse(fixture.pending.single().isOutgoing)
        // The counterparty fills the missing side of each request.
        assertEquals("u2", fixture.pending.single().requesterUserId)
        assertEquals("u2", fixture.sent.single().photographerUserId)
    }

    @Test
    fun aBulkSaveClearsTheBannerOnlyWhenEverythingHadExpired() {
        // Two expired and nothing else clears the banner; one extra failure keeps it, and an
        // all-zero result keeps it too.
        assertTrue(OriginalDownloadService.BulkSaveResult(expired = 2).shouldClearSaveableBanner)
        assertFalse(OriginalDownloadService.BulkSaveResult(expired = 2, failed = 1).shouldClearSaveableBanner)
        assertFalse(OriginalDownloadService.BulkSaveResult().shouldClearSaveableBanner)
        // totalAttempted is 2 saved + 1 already saved + 2 expired = 5; the rateLimited flag adds
        // nothing to the count.
        assertEquals(5, OriginalDownloadService.BulkSaveResult(savedToPhotos = 2, alreadySaved = 1, expired = 2, rateLimited = true).totalAttempted)
    }
}
