/*
 * Ignores the emitted count and has the view model recompute its pending original request count.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.flow.FlowCollector

class PendingOriginalCountCollector(private val viewModel: AlbumDetailViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.refreshAlbumPendingOriginalRequestCount()
    }
}
