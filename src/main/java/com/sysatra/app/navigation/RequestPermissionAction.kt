/*
 * Stores a multiple-permission launcher and the permission manager. On each invoke it calls
 * mainTabRequestPermission on the launcher with that manager.
 */
package com.sysatra.app.navigation

import androidx.activity.compose.ManagedActivityResultLauncher
import com.sysatra.feature.common.PhotoLibraryPermissionManager

private class RequestPermissionAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionManager: PhotoLibraryPermissionManager,
) : () -> Unit {
    override fun invoke() {
        permissionLauncher.mainTabRequestPermission(permissionManager)
    }
}
