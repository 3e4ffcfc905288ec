package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

/**
 * Click handler of a single album tile; forwards the album it was created for.
 */
internal class AlbumsHomeGridContentClick(
    private val onAlbumClick: (AlbumDto) -> Unit,
    private val album: AlbumDto,
) : Function0<Unit> {
    /**
     * Forwards the album captured at construction, so each tile reports its own album.
     */
    override fun invoke() {
        onAlbumClick(album)
    }
}
