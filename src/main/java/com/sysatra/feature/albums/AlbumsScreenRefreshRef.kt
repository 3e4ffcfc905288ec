/*
 * Zero-argument callback that calls refresh on the held view model.
 */
package com.sysatra.feature.albums

internal class AlbumsScreenRefreshRef(
    private val viewModel: AlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
