/*
 * Callback that delegates to the launcher's mainTabRequestAdditionalPhotos extension with the
 * permission manager. The launcher maps the requested permission names to granted flags.
 */
package com.sysatra.app.navigation

import androidx.activity.compose.ManagedActivityResultLauncher
import com.sysatra.feature.common.PhotoLibraryPermissionManager

internal class RequestAdditionalPhotosAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionManager: PhotoLibraryPermissionManager,
) : () -> Unit {
    override fun invoke() {
        permissionLauncher.mainTabRequestAdditionalPhotos(permissionManager)
    }
}
