package com.sysatra.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 打开时间线附近照片检索 */
class OpenTimelineNearbySearchAction(
    private val navController: NavHostController,
    private val showTimelineSearch: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Holds the controller and flag, so the call can be passed as a plain () -> Unit.
     */
    override fun invoke() = openTimelineNearbySearch(navController, showTimelineSearch)
}
