/*
 * Keeps the variant picker sheet's labels as composable lambdas held once in an object. Each
 * lambda looks up a string from LongformArticleCopy and renders it with Text.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy

/** Compose 可组合 lambda 的 JVM 静态缓存。 */
object ComposableSingletonsLongformVariantPickerSheet {
  /**
   * The RowScope receiver restricts this lambda to a Row scope.
   */
  internal val variantPickerCancel: @Composable RowScope.() -> Unit = {
    Text(stringResource(LongformArticleCopy.cancelRes()), color = SysaTraColors.primary)
  }
  /**
   * No style is given, so the text inherits the caller's local text style and content color.
   */
  internal val selectVariant: @Composable () -> Unit = {
    Text(stringResource(LongformArticleCopy.selectVariantRes()))
  }
  internal val pickVariant: @Composable () -> Unit = {
    Text(
      stringResource(LongformArticleCopy.pickVariantRes()),
      fontWeight = FontWeight.SemiBold,
      style = MaterialTheme.typography.titleMedium
    )
  }
  /**
   * This has the same content as variantPickerCancel but is a separate lambda instance.
   */
  internal val variantPickerCancelSecond: @Composable RowScope.() -> Unit = {
    Text(stringResource(LongformArticleCopy.cancelRes()), color = SysaTraColors.primary)
  }
}
