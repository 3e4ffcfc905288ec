/*
 * Returns the view model's coverPresentation for an album, as a function from album to cover
 * presentation.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

internal class AlbumsScreenCoverPresentationRef(
    private val viewModel: AlbumsViewModel,
) : Function1<AlbumDto, AlbumCoverPresentation> {
    override fun invoke(album: AlbumDto): AlbumCoverPresentation = viewModel.coverPresentation(album)
}
