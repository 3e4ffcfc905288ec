/*
 * Wraps the view model's showDescriptionReadSheet call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ShowDescriptionReadSheetFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showDescriptionReadSheet()
}
