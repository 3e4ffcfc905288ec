/*
 * Tests how the ambient bar picks what to show and the text it shows.
 * AmbientStatusBarDerive.resolve turns scan progress, a transfer snapshot and visibility into a
 * bar kind. TransferAmbientStatus applies timed events and decides from the clock whether to show.
 * ambientStatusBarText gives each kind its line, or null.
 */
package com.sysatra.feature.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * What the ambient transfer bar shows: the transfer counts, when they become visible, which kind
 * wins and the line drawn for it.
 */
class AmbientStatusBarTest {
    /**
     * Scan progress left at its defaults, so the transfer snapshot alone decides what resolve
     * returns.
     */
    private val idleScan = LibraryScanProgress()

    /**
     * Gives null when resolve returns anything other than a Transfer kind.
     */
    private fun display(snapshot: TransferAmbientSnapshot, visible: Boolean = true): TransferBarDisplay? =
        (AmbientStatusBarDerive.resolve(idleScan, snapshot, visible) as? AmbientBarKind.Transfer)?.display

    @Test
    fun failuresWinOverPausesOverSyncingOverCompletion() {
        val all = TransferAmbientSnapshot(
            pending = 3,
            failed = 1,
            pausedReason = TransferPauseReason.BlockedByWifi,
            lastCompletedAtMillis = 10L,
        )
        assertEquals(TransferBarDisplay.Failure, display(all))
        // Dropping the failure leaves the pause. Dropping the pause as well leaves syncing, with 3
        // pending. With only a completion time left, the bar shows Completed.
        assertEquals(TransferBarDisplay.Paused(TransferPauseReason.BlockedByWifi), display(all.copy(failed = 0)))
        assertEquals(TransferBarDisplay.Syncing, display(all.copy(failed = 0, pausedReason = null)))
        assertEquals(
            TransferBarDisplay.Completed,
            display(TransferAmbientSnapshot(lastCompletedAtMillis = 10L)),
        )
        // A snapshot with no work and no completion hides the bar.
        assertEquals(AmbientBarKind.Hidden, AmbientStatusBarDerive.resolve(idleScan, TransferAmbientSnapshot.Empty, true))
        // Not visible yet means no bar at all, whatever the counts.
        assertEquals(AmbientBarKind.Hidden, AmbientStatusBarDerive.resolve(idleScan, all, transferVisible = false))
    }

    @Test
    fun smallWorkShowsAfterTwoSecondsAndCompletionForTwoAndAHalf() {
        val status = TransferAmbientStatus()
        // One pending item at 1,000 ms: hidden at 2,500 ms (1.5 s in) and shown at 3,000 ms (2 s
        // in).
        status.apply(TransferAmbientEvent.BeginCycle(pending = 1), nowMillis = 1_000L)
        assertFalse(status.shouldDisplay(nowMillis = 2_500L))
        assertTrue(status.shouldDisplay(nowMillis = 3_000L))

        status.apply(TransferAmbientEvent.BeginUploading(1), nowMillis = 3_100L)
        status.apply(TransferAmbientEvent.Uploaded, nowMillis = 4_000L)
        // The upload finishing at 4,000 ms stamps the completion time. The completed bar shows
        // through 6,499 ms and is gone at 6,500 ms, 2.5 s later.
        assertEquals(4_000L, status.snapshot.value.lastCompletedAtMillis)
        assertTrue(status.shouldDisplay(nowMillis = 6_499L))
        assertFalse(status.shouldDisplay(nowMillis = 6_500L))
    }

    @Test
    fun threeQueuedFailuresAndPausesShowAtOnce() {
        val many = TransferAmbientStatus()
        // Three pending items show at once, with no delay.
        many.apply(TransferAmbientEvent.BeginCycle(pending = 3), nowMillis = 0L)
        assertTrue(many.shouldDisplay(nowMillis = 0L))

        val failed = TransferAmbientStatus()
        failed.apply(TransferAmbientEvent.BeginUploading(1), nowMillis = 0L)
        // A hard failure shows at once, at the same moment as it happens.
        failed.apply(TransferAmbientEvent.FailedHard, nowMillis = 0L)
        assertTrue(failed.shouldDisplay(nowMillis = 0L))
        // Failed work is not idle, so no completion is stamped.
        assertNull(failed.snapshot.value.lastCompletedAtMillis)

        val paused = TransferAmbientStatus()
        // A pause shows at once, even with nothing queued.
        paused.apply(TransferAmbientEvent.Paused(TransferPauseReason.NetworkUnavailable), nowMillis = 0L)
        assertTrue(paused.shouldDisplay(nowMillis = 0L))
    }

    @Test
    fun eachKindHasItsLine() {
        // The syncing count is 3: pending 2 plus uploading 1. The failure line uses the failed
        // count of 4.
        val snapshot = TransferAmbientSnapshot(pending = 2, uploading = 1, failed = 4)
        assertEquals(
            AmbientStatusBarCopy.syncing(3),
            ambientStatusBarText(AmbientBarKind.Transfer(snapshot, TransferBarDisplay.Syncing)),
        )
        assertEquals(
            AmbientStatusBarCopy.partialFailure(4),
            ambientStatusBarText(AmbientBarKind.Transfer(snapshot, TransferBarDisplay.Failure)),
        )
        // A paused bar shows the pause reason's own label.
        assertEquals(
            TransferPauseReason.LowPowerMode.localizedLabel(),
            ambientStatusBarText(
                AmbientBarKind.Transfer(snapshot, TransferBarDisplay.Paused(TransferPauseReason.LowPowerMode)),
            ),
        )
        assertEquals(
            AmbientStatusBarCopy.COMPLETED,
            ambientStatusBarText(AmbientBarKind.Transfer(snapshot, TransferBarDisplay.Completed)),
        )
        assertNull(ambientStatusBarText(AmbientBarKind.Hidden))

        val scan = LibraryScanProgress(isRunning = true, processedCount = 30, totalCount = 120)
        // 30 of 120 processed gives 25 percent.
        assertEquals(AmbientStatusBarCopy.scanRunning(30, 120, 25), ambientStatusBarText(AmbientBarKind.Scan(scan)))
        assertEquals(
            AmbientStatusBarCopy.scanPaused(30, 120),
            ambientStatusBarText(AmbientBarKind.Scan(scan.copy(isRunning = false, isPaused = true))),
        )
        // A scan that is neither running nor paused has no line.
        assertNull(ambientStatusBarText(AmbientBarKind.Scan(LibraryScanProgress())))
    }
}
