/*
 * Zero-argument callback that calls pauseLibraryScan on the held view model.
 */
package com.sysatra.feature.albums

internal class AlbumsScreenPauseScanRef(
    private val viewModel: AlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.pauseLibraryScan()
    }
}
