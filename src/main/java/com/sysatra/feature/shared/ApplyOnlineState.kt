/*
 * When online, re-syncs remote date rules, then drains pending auto-collect work.
 */
package com.sysatra.feature.shared

internal suspend fun applyOnlineState(
    coordinator: EventAlbumAutoCollectCoordinator,
    online: Boolean,
) {
    if (!online) return
    coordinator.syncDateRules()
    coordinator.drainNow()
}
