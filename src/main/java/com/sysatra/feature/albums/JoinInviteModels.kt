/*
 * Maps the edited join config to shared auto-collect settings, turning the collect window's dates
 * into epoch milliseconds.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.shared.EventAlbumAutoCollectSettings

fun JoinAlbumConfigUi.toSettings(): EventAlbumAutoCollectSettings {
    // The stored bounds come from the pair collectWindow returns, not directly from windowStart
    // and windowEnd.
    val window = EventAlbumCreateForm.collectWindow(windowStart, windowEnd)
    return EventAlbumAutoCollectSettings(
        isEnabled = isEnabled,
        windowStartEpochMs = window.first.time,
        windowEndEpochMs = window.second.time,
        includeScreenshots = includeScreenshots,
        skipOnlyMe = skipOnlyMe,
        wifiOnly = wifiOnly,
        previewBeforeCollect = previewBeforeCollect,
    )
}
