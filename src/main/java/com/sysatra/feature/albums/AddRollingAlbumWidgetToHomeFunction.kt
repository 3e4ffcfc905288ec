/*
 * Wraps the view model's addRollingAlbumWidgetToHome call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class AddRollingAlbumWidgetToHomeFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.addRollingAlbumWidgetToHome()
}
