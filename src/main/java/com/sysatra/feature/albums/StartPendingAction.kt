/*
 * Zero-argument action that asks the view model to start a pending add for the captured album's
 * id.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

private class StartPendingAction(
    private val viewModel: SinglePhotoAddToAlbumViewModel,
    private val album: AlbumDto,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.startPending(album.id)
}
