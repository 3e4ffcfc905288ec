package com.sysatra.app.navigation

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.sysatra.feature.common.PhotoLibraryPermissionManager

/** Album detail destination; AlbumDetailViewModel reads `albumId` from its SavedStateHandle. */
internal const val ALBUM_DETAIL_ROUTE = "album_detail/{albumId}"

internal fun albumDetailRoute(albumId: String): String = "album_detail/$albumId"

/**
 * Switches to the tab at [route] the way the bottom bar does: back to the start destination with
 * its state saved, so each tab keeps its own stack. The start tab is never restored: the pop maps
 * the stack it saves to the start destination as well, so restoring there would push that stack
 * straight back.
 */
internal fun NavHostController.openMainTab(route: String) {
    val start = graph.findStartDestination()
    navigate(route) {
        popUpTo(start.id) { saveState = true }
        launchSingleTop = true
        restoreState = route != start.route
    }
}

/** Opens a Profile billing leaf (membership, recharge, restore packs) on top of the current stack. */
internal fun NavHostController.openProfileBilling(route: String) {
    navigate(route) { launchSingleTop = true }
}

/**
 * Opens search on the Photos tab; the search screen takes the anchor left in
 * TimelineSearchNearbyHandoff.
 */
internal fun mainTabOpenTimelineNearbySearch(
    navController: NavHostController,
    showTimelineSearch: MutableState<Boolean>,
) {
    navController.openMainTab(MainTab.Photos.route)
    showTimelineSearch.value = true
}

/**
 * Closes search and shows the Photos tab, where the timeline takes the date left in
 * TimelinePhotoJumpHandoff.
 */
internal fun openTimelinePhotoJump(
    navController: NavHostController,
    showTimelineSearch: MutableState<Boolean>,
    timelineSearchFromDraftSupplement: MutableState<Boolean>,
) {
    showTimelineSearch.value = false
    timelineSearchFromDraftSupplement.value = false
    navController.openMainTab(MainTab.Photos.route)
}

/** Asks for photo and video read access, plus media location where the platform has it. */
internal fun ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>.mainTabRequestPermission(
    permissionManager: PhotoLibraryPermissionManager,
) {
    launch(permissionManager.requiredPermissions())
}

/** With limited access, asking for the read grants again lets the user pick more photos. */
internal fun ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>.mainTabRequestAdditionalPhotos(
    permissionManager: PhotoLibraryPermissionManager,
) {
    launch(permissionManager.additionalVisualPermissions())
}
