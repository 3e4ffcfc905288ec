/*
 * Feeds each Wi-Fi state change into applyWifiState; a newer value cancels an unfinished run.
 */
package com.sysatra.feature.shared

import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectWifi(coordinator: EventAlbumAutoCollectCoordinator) {
    coordinator.networkMonitor.isOnWifi.collectLatest { onWifi ->
        applyWifiState(coordinator, onWifi)
    }
}
