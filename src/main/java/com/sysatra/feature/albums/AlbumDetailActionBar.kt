package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraSecondaryOutlinedButton

/**
 * Inline album actions: the auto-collect row (preferred over Smart picks when both are shown) or
 * the Smart picks row, followed by the Add photos button.
 *
 * Draws nothing when none of the three actions is shown.
 */
@Composable
internal fun AlbumDetailActionBar(
  showSmartPicks: Boolean,
  smartPicksEnabled: Boolean,
  showEventAutoCollect: Boolean,
  eventAutoCollectEnabled: Boolean,
  showAddPhotos: Boolean,
  onSmartPicksClick: () -> Unit,
  onEventAutoCollectClick: () -> Unit,
  onAddPhotosClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Returning early skips an empty Column that would still take the full width and horizontal
  // padding.
  if (!showSmartPicks && !showEventAutoCollect && !showAddPhotos) return
  Column(
    modifier = modifier
      .fillMaxWidth()
      .padding(horizontal = AlbumDetailChromeInsets.horizontal),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The first true branch wins, so auto-collect replaces Smart picks when both are shown. When
    // neither is shown, no row is drawn.
    when {
      showEventAutoCollect ->
        EventAlbumAutoCollectInlineRow(
          autoCollectOn = eventAutoCollectEnabled,
          onClick = onEventAutoCollectClick,
        )
      showSmartPicks ->
        AlbumSmartPicksInlineRow(
          isOn = smartPicksEnabled,
          onClick = onSmartPicksClick,
        )
    }
    if (showAddPhotos) {
      SysaTraSecondaryOutlinedButton(
        onClick = onAddPhotosClick,
        heightDp = 36,
      ) {
        // This uses the same resource that AlbumDetailActionBarCopy.addPhotosRes returns, so
        // changing one means changing the other.
        Text(text = stringResource(R.string.album_detail_add_photos))
      }
    }
  }
}
