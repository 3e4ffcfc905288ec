/*
 * Holds fixed composable lambdas for the albums screen: an overflow icon, labels, a round
 * create-album button and a loading grid tile. As object values, each is built once and shared,
 * and strings resolve only when a lambda is composed.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors

internal object ComposableSingletonsAlbumsScreenKt {
  internal val moreIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.MoreHoriz,
      contentDescription = stringResource(R.string.albums_more),
      tint = SysaTraColors.textPrimary,
    )
  }

  /**
   * The RowScope receiver matches a button's content slot, and the label comes from the common
   * module's strings rather than this feature's.
   */
  internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(com.sysatra.feature.common.R.string.common_retry),
    )
  }

  /**
   * Percent-based corners of 50 on a 40dp surface give a 20dp radius, which makes a circle.
   * createAlbumIcon is read only when this runs, so declaring it later in the object is fine.
   */
  internal val createAlbumButtonContent: @Composable () -> Unit = {
    Surface(
      modifier = Modifier.size(40.dp),
      shape = RoundedCornerShape(50),
      color = SysaTraColors.surface,
      shadowElevation = 2.dp,
      content = createAlbumIcon,
    )
  }

  /**
   * The grid index argument is ignored, so every placeholder tile is identical.
   */
  internal val skeletonGridItem: @Composable LazyGridItemScope.(Int) -> Unit = {
    AlbumGridSkeletonTile()
  }

  internal val markAllSeenText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.albums_mark_all_seen),
    )
  }

  internal val joinByInviteText: @Composable () -> Unit = {
    Text(
      text = stringResource(InviteJoinCopy.menuRes()),
    )
  }

  internal val createAlbumIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Add,
      contentDescription = stringResource(R.string.albums_create_album),
      modifier = Modifier.padding(8.dp),
      tint = SysaTraColors.primary,
    )
  }
}
