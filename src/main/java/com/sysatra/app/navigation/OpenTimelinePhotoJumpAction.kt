/*
 * Captures the nav controller and two timeline-search state holders, then hands all three, in that
 * order, to the photo-jump helper each time it is invoked.
 */
package com.sysatra.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

class OpenTimelinePhotoJumpAction(
    private val navController: NavHostController,
    private val showTimelineSearch: MutableState<Boolean>,
    private val timelineSearchFromDraftSupplement: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() =
        openTimelinePhotoJump(
            navController,
            showTimelineSearch,
            timelineSearchFromDraftSupplement,
        )
}
