/*
 * Wraps the view model's showAddPhotosSheet call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ShowAddPhotosSheetFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showAddPhotosSheet()
}
