/*
 * Supplies the three button labels for the auto-collect settings sheet, each a shared lambda for a
 * button's RowScope slot.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsEventAlbumAutoCollectSettingsSheetKt {
  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(com.sysatra.feature.common.R.string.common_cancel))
  }

  /**
   * Only the start label comes from this feature's strings; cancel and confirm use the common
   * module's.
   */
  internal val startButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.album_auto_collect_start))
  }

  internal val confirmButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(com.sysatra.feature.common.R.string.common_confirm))
  }
}
