/*
 * Triggers an immediate sync of the event album coordinator's date rules.
 */
package com.sysatra.feature.albums

internal suspend fun AlbumDetailViewModel.syncEventAutoCollectSettings() {
    eventAlbumAutoCollectCoordinator.syncDateRulesNow()
}
