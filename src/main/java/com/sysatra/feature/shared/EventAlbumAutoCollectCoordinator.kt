package com.sysatra.feature.shared

import com.sysatra.core.database.LocalAssetEntity

/**
 * Screen captures stop being candidates once the user marks them as a photo.
 */
internal fun LocalAssetEntity.shouldSurfaceAsNewPhoto(): Boolean = EventAlbumAutoCollectPreviewPolicy.shouldSurfaceAsNewPhoto(
    contentKindRaw = contentKindRaw,
    isScreenCaptureCandidate = contentKindRaw == "screenCapture" && !userMarkedAsPhoto,
    isUserMarkedAsPhoto = userMarkedAsPhoto,
    userHiddenAtMillis = userHiddenAtMillis,
)
