/*
 * Forwards each received album to the view model's addAlbumWidgetToHome, as an album callback.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

internal class AlbumsScreenAddToHomeRef(
    private val viewModel: AlbumsViewModel,
) : Function1<AlbumDto, Unit> {
    override fun invoke(album: AlbumDto) {
        viewModel.addAlbumWidgetToHome(album)
    }
}
