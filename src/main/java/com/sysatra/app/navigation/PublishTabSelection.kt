/*
 * Asks the coordinator to show the drafts segment, then navigates to the Publish tab.
 */
package com.sysatra.app.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator

internal suspend fun selectPublishTab(
    publishTabCoordinator: PublishTabCoordinator,
    navController: NavHostController,
) {
    publishTabCoordinator.requestSegment(PublishTabSegment.DRAFTS)
    // Pops to the start destination saving state, avoids a second Publish copy on top, and
    // restores its saved state.
    navController.navigate(MainTab.Publish.route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
