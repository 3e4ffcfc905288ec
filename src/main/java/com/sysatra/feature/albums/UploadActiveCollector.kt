/*
 * Ignores the emitted flag; each emission makes the view model recompute its upload banner state.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.flow.FlowCollector

class UploadActiveCollector(private val viewModel: AlbumDetailViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.refreshUploadBannerState()
    }
}
