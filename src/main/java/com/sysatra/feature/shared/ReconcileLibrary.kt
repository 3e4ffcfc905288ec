package com.sysatra.feature.shared

/**
 * Runs the coordinator's library reconcile pass.
 */
internal suspend fun reconcileLibrary(coordinator: EventAlbumAutoCollectCoordinator) {
    coordinator.reconcileLibraryChanges()
}
