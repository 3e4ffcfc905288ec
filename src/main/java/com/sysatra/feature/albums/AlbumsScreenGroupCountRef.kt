/*
 * Reads an album's group count from the view model's groupCount as an Int.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

internal class AlbumsScreenGroupCountRef(
    private val viewModel: AlbumsViewModel,
) : Function1<AlbumDto, Int> {
    override fun invoke(album: AlbumDto): Int = viewModel.groupCount(album)
}
