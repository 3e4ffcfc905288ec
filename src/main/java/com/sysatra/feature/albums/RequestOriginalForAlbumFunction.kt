/*
 * Wraps the view model's requestOriginalForAlbum call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class RequestOriginalForAlbumFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.requestOriginalForAlbum()
}
