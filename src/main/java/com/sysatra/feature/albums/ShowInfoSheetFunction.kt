/*
 * Wraps the view model's showInfoSheet call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ShowInfoSheetFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showInfoSheet()
}
