/*
 * Wraps setSourceFilter as a one-argument callback, passing each chosen filter straight through.
 */
package com.sysatra.feature.albums

internal class SetSourceFilterFunction(private val viewModel: AlbumDetailViewModel) : (AlbumPhotoSourceFilter) -> Unit {
    override fun invoke(filter: AlbumPhotoSourceFilter): Unit = viewModel.setSourceFilter(filter)
}
