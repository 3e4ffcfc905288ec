/*
 * Compose effect cleanup that calls reset on the find-more view model when the effect is disposed.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.DisposableEffectResult

internal class AlbumFindMoreResetOnDispose(
    private val viewModel: AlbumFindMoreViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.reset()
    }
}
