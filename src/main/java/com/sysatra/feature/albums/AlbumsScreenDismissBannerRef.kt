/*
 * Zero-argument callback that calls dismissSystemAlbumBanner on the held view model.
 */
package com.sysatra.feature.albums

internal class AlbumsScreenDismissBannerRef(
    private val viewModel: AlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissSystemAlbumBanner()
    }
}
