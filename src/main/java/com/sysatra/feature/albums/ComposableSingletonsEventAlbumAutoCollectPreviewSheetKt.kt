/*
 * Supplies the label for the defer button on the auto-collect preview sheet as one shared value.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsEventAlbumAutoCollectPreviewSheetKt {
  /**
   * Fits a button's RowScope content slot.
   */
  internal val previewLaterButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(EventAlbumCopy.previewLaterRes()))
  }
}
