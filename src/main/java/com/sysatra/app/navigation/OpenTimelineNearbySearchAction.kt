/*
 * Adapts the nav controller and the timeline search visibility state into a no-argument callback
 * that delegates to mainTabOpenTimelineNearbySearch on each call.
 */
package com.sysatra.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

private class OpenTimelineNearbySearchAction(
    private val navController: NavHostController,
    private val showTimelineSearch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mainTabOpenTimelineNearbySearch(navController, showTimelineSearch)
    }
}
