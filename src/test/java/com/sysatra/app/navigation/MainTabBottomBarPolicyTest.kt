/*
 * Checks MainTabBottomBarPolicy.shouldShow across tab roots, leaf routes, selection and search,
 * plus the fourth-slot swap in MainTab.visibleTabs. The shows helper defaults to the Photos root
 * with nothing active, so each test changes only the input under test.
 */
package com.sysatra.app.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainTabBottomBarPolicyTest {
    private fun shows(
        tab: String? = MainTab.Photos.route,
        leaf: String? = tab,
        selecting: Boolean = false,
        searching: Boolean = false,
    ) = MainTabBottomBarPolicy.shouldShow(tab, leaf, selecting, searching)

    @Test
    fun tabRootsShowTheBar() {
        // The route is the assertion message, so a failure names the tab.
        MainTab.entries.forEach { assertTrue(it.route, shows(tab = it.route)) }
    }

    @Test
    fun billingLeavesAndTheFeedbackThreadHideTheBar() {
        listOf(
            "profile_membership",
            "profile_recharge",
            "profile_restore_packs?skuId={skuId}",
            "profile_cloud_storage",
            "profile_feedback_thread/{feedbackId}",
        ).forEach { assertFalse(it, shows(tab = MainTab.Profile.route, leaf = it)) }
        // Other leaves keep it.
        assertTrue(shows(tab = MainTab.Profile.route, leaf = "profile_settings"))
    }

    @Test
    fun timelineSearchHidesTheBarEvenOnPublish() {
        assertFalse(shows(searching = true))
        // Search hides the bar even on Publish, unlike selection below.
        assertFalse(shows(tab = MainTab.Publish.route, searching = true))
    }

    @Test
    fun selectionHidesTheBarExceptOnPublish() {
        assertFalse(shows(selecting = true))
        assertFalse(shows(tab = MainTab.Albums.route, selecting = true))
        // Publish is the one tab where selecting keeps the bar.
        assertTrue(shows(tab = MainTab.Publish.route, selecting = true))
    }

    @Test
    fun printAndPublishShareTheFourthSlot() {
        // Index 3 is the fourth slot; with print off the list still holds five tabs.
        assertEquals(MainTab.Print, MainTab.visibleTabs(printEnabled = true)[3])
        assertEquals(MainTab.Publish, MainTab.visibleTabs(printEnabled = false)[3])
        assertEquals(5, MainTab.visibleTabs(printEnabled = false).size)
    }
}
