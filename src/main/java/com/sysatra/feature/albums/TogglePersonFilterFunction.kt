/*
 * Wraps togglePersonFilter as a callback, passing the asset id, even null, unchanged.
 */
package com.sysatra.feature.albums

internal class TogglePersonFilterFunction(private val viewModel: AlbumDetailViewModel) : (String?) -> Unit {
    override fun invoke(assetId: String?) = viewModel.togglePersonFilter(assetId)
}
