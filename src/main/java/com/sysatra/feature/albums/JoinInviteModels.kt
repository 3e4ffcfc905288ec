package com.sysatra.feature.albums

import com.sysatra.feature.shared.EventAlbumAutoCollectSettings

fun JoinAlbumConfigUi.toSettings(): EventAlbumAutoCollectSettings {
    // Bounds go through the same collectWindow used by album creation, then are stored as epoch
    // milliseconds.
    val window = EventAlbumCreateForm.collectWindow(windowStart, windowEnd)
    return EventAlbumAutoCollectSettings(
        isEnabled = isEnabled,
        windowStart = window.first.time,
        windowEnd = window.second.time,
        includeScreenshots = includeScreenshots,
        excludeOwnCaptures = skipOnlyMe,
        wifiOnly = wifiOnly,
        previewBeforeCollect = previewBeforeCollect,
    )
}
