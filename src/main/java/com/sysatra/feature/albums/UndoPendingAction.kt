/*
 * Zero-argument action that calls undoPending on the captured view model.
 */
package com.sysatra.feature.albums

private class UndoPendingAction(
    private val viewModel: SinglePhotoAddToAlbumViewModel,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.undoPending()
}
