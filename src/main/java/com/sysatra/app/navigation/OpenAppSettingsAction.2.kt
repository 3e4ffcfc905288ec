package com.sysatra.app.navigation

import com.sysatra.feature.common.PhotoLibraryPermissionManager

class OpenAppSettingsAction(
    private val permissionManager: PhotoLibraryPermissionManager,
) : () -> Unit {
    /**
     * Delegates entirely to the manager; this class keeps no state of its own.
     */
    override fun invoke() = permissionManager.openAppSettings()
}
