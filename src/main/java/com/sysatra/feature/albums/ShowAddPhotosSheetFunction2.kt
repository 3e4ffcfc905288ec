/*
 * Wraps the same showAddPhotosSheet call as a second, separate no-argument callback.
 */
package com.sysatra.feature.albums

internal class ShowAddPhotosSheetFunction2(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showAddPhotosSheet()
}
