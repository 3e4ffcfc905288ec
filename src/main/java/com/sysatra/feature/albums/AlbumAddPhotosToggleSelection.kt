/*
 * A callable object that passes each id straight to the view model's toggleSelection.
 */
package com.sysatra.feature.albums

internal class AlbumAddPhotosToggleSelection(
    private val viewModel: AlbumAddPhotosViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.toggleSelection(id)
    }
}
