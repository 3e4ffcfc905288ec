/*
 * Holds the nav controller and the timeline-search state flag, so the nearby-search helper can be
 * passed around as a plain no-argument callback.
 */
package com.sysatra.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

class OpenTimelineNearbySearchAction2(
    private val navController: NavHostController,
    private val showTimelineSearch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() =
        mainTabOpenTimelineNearbySearch(navController, showTimelineSearch)
}
