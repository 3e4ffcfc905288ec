/*
 * Returns the view model's printCounts for an album, as a function from album to print counts.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

internal class AlbumsScreenPrintCountsRef(
    private val viewModel: AlbumsViewModel,
) : Function1<AlbumDto, AlbumPrintCounts> {
    override fun invoke(album: AlbumDto): AlbumPrintCounts = viewModel.printCounts(album)
}
