/*
 * Pairs a launcher that takes a permission array and yields a name-to-Boolean map with the
 * permission manager, calling the request extension on each invocation.
 */
package com.sysatra.app.navigation

import androidx.activity.compose.ManagedActivityResultLauncher
import com.sysatra.feature.common.PhotoLibraryPermissionManager

class RequestPermissionAction3(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionManager: PhotoLibraryPermissionManager,
) : () -> Unit {
    override fun invoke() =
        permissionLauncher.mainTabRequestPermission(permissionManager)
}
