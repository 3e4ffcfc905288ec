/*
 * Selects the published segment on the coordinator first, then moves to the Publish main tab using
 * tab-style back stack handling.
 */
package com.sysatra.app.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator

/**
 * 在协程内打开「Publish → 已发布」主 Tab（先 [PublishTabCoordinator.requestSegment]，再与 [MainTab.Publish] 切栈）。
 */
suspend fun openPublishTabSuspend(
    publishTabCoordinator: PublishTabCoordinator,
    navController: NavHostController,
) {
    publishTabCoordinator.requestSegment(PublishTabSegment.PUBLISHED)
    navController.navigate(MainTab.Publish.route) {
        // Pops back to the graph's start destination and saves the state of the popped entries, so
        // restoreState can bring it back later.
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        // Keeps a second Publish entry from being stacked if it is already on top.
        launchSingleTop = true
        restoreState = true
    }
}
