/*
 * Zero-argument callback that calls clearDismissUndo on the held view model.
 */
package com.sysatra.feature.albums

internal class AlbumsScreenClearDismissRef(
    private val viewModel: AlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearDismissUndo()
    }
}
