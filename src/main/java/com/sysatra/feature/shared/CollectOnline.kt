/*
 * Feeds each online-state change into applyOnlineState; a newer value cancels an unfinished run.
 */
package com.sysatra.feature.shared

import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectOnline(coordinator: EventAlbumAutoCollectCoordinator) {
    coordinator.networkMonitor.isOnline.collectLatest { online ->
        applyOnlineState(coordinator, online)
    }
}
