/*
 * A callable object that passes each query string unchanged to the view model's
 * onSearchQueryChange.
 */
package com.sysatra.feature.albums

internal class AlbumAddPhotosSearchQueryChange(
    private val viewModel: AlbumAddPhotosViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChange(query)
    }
}
