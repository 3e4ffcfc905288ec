/*
 * No-argument function that, each time it runs, starts mainTabRequestPermission on the held
 * launcher, passing the photo library permission manager along.
 */
package com.sysatra.app.navigation

import androidx.activity.compose.ManagedActivityResultLauncher
import com.sysatra.feature.common.PhotoLibraryPermissionManager

private class RequestPermissionActionThird(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionManager: PhotoLibraryPermissionManager,
) : () -> Unit {
    override fun invoke() {
        permissionLauncher.mainTabRequestPermission(permissionManager)
    }
}
