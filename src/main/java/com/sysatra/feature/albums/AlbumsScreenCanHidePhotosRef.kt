/*
 * Answers whether an album's photos can be hidden and the album deleted, via
 * canHidePhotosAndDeleteAlbum.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

internal class AlbumsScreenCanHidePhotosRef(
    private val viewModel: AlbumsViewModel,
) : Function1<AlbumDto, Boolean> {
    override fun invoke(album: AlbumDto): Boolean = viewModel.canHidePhotosAndDeleteAlbum(album)
}
