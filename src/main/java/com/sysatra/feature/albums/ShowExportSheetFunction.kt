/*
 * Wraps the view model's showExportSheet call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ShowExportSheetFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showExportSheet()
}
