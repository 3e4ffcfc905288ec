/*
 * A callable object that passes each id straight to the view model's openPreview.
 */
package com.sysatra.feature.albums

internal class AlbumAddPhotosOpenPreview(
    private val viewModel: AlbumAddPhotosViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.openPreview(id)
    }
}
