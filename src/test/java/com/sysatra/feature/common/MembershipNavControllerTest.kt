/*
 * Tests the two delivery paths of MembershipNavController. events delivers every request, in
 * order, to a collector that is already listening. pendingFocus keeps only the latest request for
 * a screen that opens later, and consumePendingFocus hands it out once, then returns None.
 */
package com.sysatra.feature.common

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class MembershipNavControllerTest {
    @Test
    fun requestsReachTheCollectingRootInOrder() = runTest {
        val controller = MembershipNavController()
        val received = mutableListOf<MembershipEntryFocus>()
        // UnconfinedTestDispatcher starts the collector at once, so it is subscribed before the
        // first openMembership; toList never completes on its own, hence job.cancel at the end.
        val job = launch(UnconfinedTestDispatcher(testScheduler)) { controller.events.toList(received) }

        controller.openMembership(MembershipEntryFocus.Recharge)
        controller.openMembership(MembershipEntryFocus.RestorePacks)

        assertEquals(listOf(MembershipEntryFocus.Recharge, MembershipEntryFocus.RestorePacks), received)
        job.cancel()
    }

    @Test
    fun aScreenOpenedLaterReadsThePendingFocusOnce() {
        val controller = MembershipNavController()
        // Nobody collects yet: the event is lost, the pending focus is kept.
        controller.openMembership(MembershipEntryFocus.Upgrade)

        // The first read returns Upgrade and resets it, so the second read gives None.
        assertEquals(MembershipEntryFocus.Upgrade, controller.consumePendingFocus())
        assertEquals(MembershipEntryFocus.None, controller.consumePendingFocus())

        controller.openMembership(MembershipEntryFocus.Recharge)
        controller.openMembership(MembershipEntryFocus.RestorePacks)
        // Only the latest request is kept.
        assertEquals(MembershipEntryFocus.RestorePacks, controller.pendingFocus)
    }
}
