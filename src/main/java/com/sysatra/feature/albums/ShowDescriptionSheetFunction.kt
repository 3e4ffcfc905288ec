/*
 * Wraps the view model's showDescriptionSheet call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ShowDescriptionSheetFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showDescriptionSheet()
}
