/*
 * A callable object that passes each whole selection set straight to the view model's
 * replaceSelection.
 */
package com.sysatra.feature.albums

internal class AlbumAddPhotosReplaceSelection(
    private val viewModel: AlbumAddPhotosViewModel,
) : (Set<String>) -> Unit {
    override fun invoke(selection: Set<String>) {
        viewModel.replaceSelection(selection)
    }
}
