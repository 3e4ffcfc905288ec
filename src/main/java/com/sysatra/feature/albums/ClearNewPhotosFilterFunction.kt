/*
 * Wraps the view model's clearNewPhotosFilter call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ClearNewPhotosFilterFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearNewPhotosFilter()
}
