package com.sysatra.feature.shared

/**
 * Reads the current image ids straight from MediaStore.
 */
internal suspend fun freshImageLocalIds(coordinator: EventAlbumAutoCollectCoordinator): List<String> =
    coordinator.mediaStoreProbe.allImageLocalIds()
