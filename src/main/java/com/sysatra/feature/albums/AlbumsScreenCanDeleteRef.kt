/*
 * Answers whether an album can be deleted by asking the view model's canDeleteAlbum.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

internal class AlbumsScreenCanDeleteRef(
    private val viewModel: AlbumsViewModel,
) : Function1<AlbumDto, Boolean> {
    override fun invoke(album: AlbumDto): Boolean = viewModel.canDeleteAlbum(album)
}
