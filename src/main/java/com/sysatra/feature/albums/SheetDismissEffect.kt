/*
 * Tells the view model the sheet was dismissed when Compose disposes the effect that returned this
 * result.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.DisposableEffectResult

private class SheetDismissEffect(
    private val viewModel: SinglePhotoAddToAlbumViewModel,
) : DisposableEffectResult {
    override fun dispose(): Unit = viewModel.onSheetDismissed()
}
