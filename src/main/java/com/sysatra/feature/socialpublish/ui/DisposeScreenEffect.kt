/*
 * The disposal result for a Compose DisposableEffect: when the effect leaves composition, it calls
 * the view model's onClearedScreen.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.DisposableEffectResult

class DisposeScreenEffect(
  private val viewModel: PublishMaterialLibraryViewModel,
) : DisposableEffectResult {
  override fun dispose() {
    viewModel.onClearedScreen()
  }
}
