/*
 * Holds the fixed labels of the longform segment copy sheet as composable lambdas stored in one
 * object, so each lambda is built once and every read of a field returns that same instance. Each
 * lambda resolves a string resource id from LongformArticleCopy at composition time and draws it
 * with Text. Styling varies by role, from a semibold title to a small secondary-colored label.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/** Compose 可组合 lambda 的 JVM 静态缓存。 */
object ComposableSingletonsLongformSegmentCopySheet {
  internal val segmentCopyTitle: @Composable () -> Unit = {
    Text(
      stringResource(LongformArticleCopy.segmentCopyTitleRes()),
      color = SysaTraColors.textPrimary,
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.titleMedium
    )
  }
  /**
   * Padding of 12 dp horizontal and 6 dp vertical is set on the Text itself, so the exit label
   * brings its own spacing.
   */
  internal val segmentCopyExit: @Composable () -> Unit = {
    Text(
      stringResource(LongformArticleCopy.segmentCopyExitRes()),
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
      color = SysaTraColors.textPrimary, fontWeight = FontWeight.Medium,
      style = MaterialTheme.typography.bodyMedium
    )
  }
  internal val segmentCopyMarkdown: @Composable () -> Unit = {
    Text(
      stringResource(LongformArticleCopy.segmentCopyMarkdownRes()),
      fontWeight = FontWeight.SemiBold
    )
  }
  /**
   * No color or style is given, so this label takes the content color and text style that the
   * calling composable provides.
   */
  internal val segmentCopyPrevAndCopy: @Composable () -> Unit = {
    Text(stringResource(LongformArticleCopy.segmentCopyPrevAndCopyRes()))
  }
  internal val segmentCopyDone: @Composable () -> Unit = {
    Text(stringResource(LongformArticleCopy.segmentCopyDoneRes()))
  }
  internal val segmentCopyNextAndCopy: @Composable () -> Unit = {
    Text(stringResource(LongformArticleCopy.segmentCopyNextAndCopyRes()))
  }
  /**
   * The RowScope receiver means this lambda can only be invoked inside a Row scope, unlike the
   * others in this object.
   */
  internal val segmentCopySkip: @Composable RowScope.() -> Unit = {
    Text(
      stringResource(LongformArticleCopy.segmentCopySkipRes()), color = SysaTraColors.textSecondary,
      style = MaterialTheme.typography.bodySmall
    )
  }
}
