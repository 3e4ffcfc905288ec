/*
 * Holds the permission manager and, when invoked as a callback, sends the user to app settings.
 */
package com.sysatra.app.navigation

import com.sysatra.feature.common.PhotoLibraryPermissionManager

private class OpenAppSettingsActionThird(
    private val receiver: PhotoLibraryPermissionManager,
) : () -> Unit {
    override fun invoke() {
        receiver.openAppSettings()
    }
}
