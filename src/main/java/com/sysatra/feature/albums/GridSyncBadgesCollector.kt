/*
 * Ignores the emitted id set and has the view model republish its grid sync badges.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.flow.FlowCollector

class GridSyncBadgesCollector(private val viewModel: AlbumDetailViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        viewModel.republishGridSyncBadges()
    }
}
