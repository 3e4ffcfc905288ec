/*
 * Pins the pure decision rules behind library indexing without running any worker. It covers when
 * priority and full-index runs defer to each other, which ExistingWorkPolicy each kind of enqueue
 * gets, and what the resume-reminder policy returns for a given state and clock. It also covers
 * which dates a weekly reminder still has ahead, and how the progress capsule picks its action and
 * decides to republish. Every case feeds fixed inputs and compares the returned value, with times
 * built in UTC so the host's zone cannot shift them.
 */
package com.sysatra.app.indexing

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import com.sysatra.feature.common.LibraryScanResumeNudgePolicy
import com.sysatra.feature.common.LibraryScanResumeNudgePolicy.Action
import com.sysatra.feature.common.LibraryScanResumeNudgePolicy.CapabilityState
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryIndexSchedulingRulesTest {

    @Test
    fun priorityWaitsOnlyForAFullIndexThatIsReallyGoing() {
        assertTrue(LibraryIndexSchedulingPolicy.shouldDeferPriorityWhileFullIndexActive(WorkInfo.State.RUNNING))
        // ENQUEUED with a second argument of 0 still defers, while the same state with 2 does not,
        // so that argument decides the ENQUEUED case.
        assertTrue(LibraryIndexSchedulingPolicy.shouldDeferPriorityWhileFullIndexActive(WorkInfo.State.ENQUEUED, 0))
        // A full index waiting to retry does not hold priority work back.
        assertFalse(LibraryIndexSchedulingPolicy.shouldDeferPriorityWhileFullIndexActive(WorkInfo.State.ENQUEUED, 2))
        // A finished full index holds nothing back.
        assertFalse(LibraryIndexSchedulingPolicy.shouldDeferPriorityWhileFullIndexActive(WorkInfo.State.SUCCEEDED))
        // In the other direction, a BLOCKED priority job also holds the full index back, and a
        // null state (no priority job) holds nothing back.
        assertTrue(LibraryIndexSchedulingPolicy.shouldDeferFullIndexWhilePriorityActive(WorkInfo.State.BLOCKED))
        assertFalse(LibraryIndexSchedulingPolicy.shouldDeferFullIndexWhilePriorityActive(null))
    }

    @Test
    fun fullIndexEnqueueKeepsRunningWorkUnlessIncremental() {
        // When a full index is needed, a running job is kept; an incremental request replaces even
        // a running one.
        assertEquals(
            ExistingWorkPolicy.KEEP,
            LibraryIndexSchedulingPolicy.resolveEnqueuePolicy(needsFullIndex = true, priorState = WorkInfo.State.RUNNING),
        )
        assertEquals(
            ExistingWorkPolicy.REPLACE,
            LibraryIndexSchedulingPolicy.resolveEnqueuePolicy(
                needsFullIndex = false,
                priorState = WorkInfo.State.RUNNING,
                incremental = true,
            ),
        )
        assertEquals(
            ExistingWorkPolicy.REPLACE,
            LibraryIndexSchedulingPolicy.resolveEnqueuePolicy(needsFullIndex = false, priorState = WorkInfo.State.FAILED),
        )
        // WorkManager's KEEP only skips when unfinished work exists under the name, so after
        // SUCCEEDED this still enqueues a new run, while FAILED is replaced outright.
        assertEquals(
            ExistingWorkPolicy.KEEP,
            LibraryIndexSchedulingPolicy.resolveEnqueuePolicy(needsFullIndex = false, priorState = WorkInfo.State.SUCCEEDED),
        )
    }

    @Test
    fun priorityEnqueueReplacesARetryingJobAndKeepsALiveOne() {
        // An ENQUEUED priority job whose second argument is 1 is replaced even without
        // preferReplace. A RUNNING one with 0 is kept unless preferReplace is set.
        assertEquals(
            ExistingWorkPolicy.REPLACE,
            LibraryIndexSchedulingPolicy.resolvePriorityEnqueuePolicy(WorkInfo.State.ENQUEUED, 1, preferReplace = false),
        )
        assertEquals(
            ExistingWorkPolicy.KEEP,
            LibraryIndexSchedulingPolicy.resolvePriorityEnqueuePolicy(WorkInfo.State.RUNNING, 0, preferReplace = false),
        )
        assertEquals(
            ExistingWorkPolicy.REPLACE,
            LibraryIndexSchedulingPolicy.resolvePriorityEnqueuePolicy(WorkInfo.State.RUNNING, 0, preferReplace = true),
        )
        // An ENQUEUED place-metadata job is kept rather than restarted.
        assertEquals(
            ExistingWorkPolicy.KEEP,
            LibraryIndexSchedulingPolicy.resolvePlaceMetadataEnqueuePolicy(WorkInfo.State.ENQUEUED),
        )
    }

    /**
     * clear() zeroes seconds and milliseconds first, so equal arguments always give equal Dates
     * and list comparisons below hold.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Date =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(2025, Calendar.MARCH, day, hour, minute)
        }.time

    /**
     * A fresh UTC calendar for reminderDates, so day steps are counted in UTC rather than the host
     * zone.
     */
    private fun utc() = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    @Test
    fun reminderArmsOnlyWhenAwayWithWorkLeftAndADateAhead() {
        // The clock sits at noon with the requested reminder later that evening, so the default
        // case has a date ahead.
        val now = at(10, 12)
        val tonight = at(10, 21, 30)
        // Every argument defaults to the arming state; each assertion below flips one or two of
        // them to show which input takes precedence.
        fun action(
            background: Boolean = true,
            work: Boolean = true,
            capabilities: CapabilityState = CapabilityState.Pending,
            requested: Date? = tonight,
            foreground: Boolean = false,
            armed: Boolean = false,
        ) = LibraryScanResumeNudgePolicy.action(
            allowsBackgroundProcessing = background,
            engineWorkRemains = work,
            capabilities = capabilities,
            requestedDate = requested,
            userIsInForeground = foreground,
            now = now,
            hasArmedReminder = armed,
        )
        assertEquals(Action.Arm(tonight), action())
        assertEquals(Action.Clear, action(background = false))
        // Clearing for lack of work is only checked together with Settled capabilities.
        assertEquals(Action.Clear, action(work = false, capabilities = CapabilityState.Settled))
        // Being in the foreground cancels the notification instead of arming it.
        assertEquals(Action.CancelNotification, action(foreground = true))
        assertEquals(Action.Retain, action(armed = true))
        // Both a missing date and one before now (9:00 against noon) expire the reminder.
        assertEquals(Action.Expire, action(requested = null))
        assertEquals(Action.Expire, action(requested = at(10, 9)))
    }

    @Test
    fun weeklyReminderListsTheDaysStillAhead() {
        // Starts at 21:30 and asks two days later at 22:00, so the start day and the next two are
        // behind the clock.
        val dates = LibraryScanResumeNudgePolicy.reminderDates(
            start = at(10, 21, 30),
            now = at(12, 22),
            repeatsForWeek = true,
            calendar = utc(),
        )
        // Monday 10th at 21:30 repeating: the 10th to 12th have passed by the 12th at 22:00.
        assertEquals((13..16).map { at(it, 21, 30) }, dates)
        // Without the weekly repeat, a single start already past gives an empty list.
        assertEquals(
            emptyList<Date>(),
            LibraryScanResumeNudgePolicy.reminderDates(at(10, 21, 30), at(11, 0), repeatsForWeek = false, calendar = utc()),
        )
    }

    @Test
    fun bannerRepublishesOnChangeAndCapsuleOffersTheOtherAction() {
        // Exactly one action is offered: Resume while paused, Pause otherwise.
        assertEquals(
            listOf(LibraryIndexCapsuleAction.Resume),
            LibraryIndexForegroundProgress.capsuleActions(paused = true),
        )
        assertEquals(
            listOf(LibraryIndexCapsuleAction.Pause),
            LibraryIndexForegroundProgress.capsuleActions(paused = false),
        )
        // Processed over total as a whole percent: 42 of 100 reads 42%.
        assertEquals("42%", LibraryIndexForegroundProgress.shortCriticalText(42, 100))
        // With nothing published yet anything goes out. 10 to 11 of 100 moves the percentage from
        // 10% to 11%, so it republishes with no time elapsed.
        assertTrue(LibraryIndexForegroundProgress.shouldRepublish(null, 0 to 10, elapsedMs = 0))
        assertTrue(LibraryIndexForegroundProgress.shouldRepublish(10 to 100, 11 to 100, elapsedMs = 0))
        // 10 and 11 of 1000 both read 1%, so the change waits out the interval.
        assertFalse(LibraryIndexForegroundProgress.shouldRepublish(10 to 1000, 11 to 1000, elapsedMs = 1_000))
        // The unchanged-percentage update goes out once 3000 ms have passed, so the waiting
        // interval lies above 1000 ms and at most 3000 ms.
        assertTrue(LibraryIndexForegroundProgress.shouldRepublish(10 to 1000, 11 to 1000, elapsedMs = 3_000))
    }
}
