/*
 * Wraps the view model's showImportSheet call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ShowImportSheetFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showImportSheet()
}
