package com.sysatra.feature.shared

/**
 * No-argument function that starts the view model's refresh.
 */
internal class SharedAlbumRefreshAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
