/*
 * Refreshes share upload progress from the store only when the emitted set of album ids contains
 * this album's id.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.flow.FlowCollector

class ShareProgressCollector(private val viewModel: AlbumDetailViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        if (value.contains(viewModel.albumId)) {
            viewModel.applyShareUploadProgressFromStore()
        }
    }
}
