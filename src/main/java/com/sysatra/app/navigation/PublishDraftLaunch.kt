/*
 * Launches a draft for the given media and, only on success, runs the caller's callback, clears
 * the timeline's selection and search modes, and switches to the Publish tab.
 */
package com.sysatra.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.sysatra.feature.socialpublish.service.SocialDraftPublishTabLauncher

internal suspend fun launchPublishDraft(
    launcher: SocialDraftPublishTabLauncher,
    mediaIds: List<Long>,
    onComplete: () -> Unit,
    navController: NavHostController,
    timelineSelectionModeState: MutableState<Boolean>,
    showTimelineSearchState: MutableState<Boolean>,
) {
    val result = launcher.launch(mediaIds)
    // On failure nothing changes: the callback is not called and timeline state stays as it was.
    if (!result.success) return
    onComplete()
    timelineSelectionModeState.value = false
    showTimelineSearchState.value = false
    navController.navigate(MainTab.Publish.route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
