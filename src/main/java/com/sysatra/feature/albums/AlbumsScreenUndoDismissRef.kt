/*
 * Zero-argument callback that calls undoDismissRecommendation on the held view model.
 */
package com.sysatra.feature.albums

internal class AlbumsScreenUndoDismissRef(
    private val viewModel: AlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.undoDismissRecommendation()
    }
}
