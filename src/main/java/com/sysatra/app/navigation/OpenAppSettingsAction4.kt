/*
 * Exposes the permission manager's open-app-settings call as a stateless, no-argument callback
 * object.
 */
package com.sysatra.app.navigation

import com.sysatra.feature.common.PhotoLibraryPermissionManager

class OpenAppSettingsAction4(
    private val permissionManager: PhotoLibraryPermissionManager,
) : () -> Unit {
    override fun invoke() = permissionManager.openAppSettings()
}
