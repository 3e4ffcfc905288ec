/*
 * An effect result whose disposal, when the effect leaves composition or its keys change, resets
 * the view model.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.DisposableEffectResult

internal class ResetOnDispose(
    private val viewModel: AlbumImportViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.reset()
    }
}
