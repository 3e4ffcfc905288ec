/*
 * A lambda object that calls the view model's select-all toggle for new candidates.
 */
package com.sysatra.feature.albums

internal class ToggleSelectAllAction(
    private val viewModel: AlbumImportViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleSelectAllNewCandidates()
}
