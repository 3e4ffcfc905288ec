/*
 * Drains pending auto-collect work whenever the device reports being on Wi-Fi.
 */
package com.sysatra.feature.shared

internal suspend fun applyWifiState(
    coordinator: EventAlbumAutoCollectCoordinator,
    onWifi: Boolean,
) {
    if (onWifi) {
        coordinator.drainNow()
    }
}
