/*
 * Turns requestNearbySearch into a callback that takes no arguments. The focus manager, context,
 * view model and permission launcher are fixed when the callback is built, so a caller can trigger
 * the search without supplying them.
 */
package com.sysatra.feature.timeline

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.ui.focus.FocusManager

class RequestNearbySearchAction(
    private val focusManager: FocusManager,
    private val context: Context,
    private val viewModel: TimelineSearchViewModel,
    private val nearbyPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        requestNearbySearch(
            focusManager = focusManager,
            context = context,
            viewModel = viewModel,
            nearbyPermissionLauncher = nearbyPermissionLauncher,
        )
    }
}
