package com.sysatra.app.navigation

import androidx.activity.compose.ManagedActivityResultLauncher
import com.sysatra.feature.common.PhotoLibraryPermissionManager

class RequestPermissionAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionManager: PhotoLibraryPermissionManager,
) : () -> Unit {
    /**
     * Returns nothing; any grant outcome comes back as a permission-to-Boolean map in the
     * launcher's callback.
     */
    override fun invoke() =
        requestPermission(permissionLauncher, permissionManager)
}
