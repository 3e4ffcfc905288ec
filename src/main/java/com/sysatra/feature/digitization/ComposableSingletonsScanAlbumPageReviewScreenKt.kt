package com.sysatra.feature.digitization

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

/**
 * ScanAlbumPageReviewScreen 中各匿名 `@Composable` lambda 的稳定单例容器。
 */
internal object ComposableSingletonsScanAlbumPageReviewScreenKt {
  /**
   * 标题（17sp）。
   */
  internal val pageReviewTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.digit_albumpage_title), fontSize = 17.sp)
  }

  /**
   * 叠层删除按钮图标（白色）。
   */
  internal val removeOverlayIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.digit_albumpage_remove),
        tint = Color.White
    )
  }

  /**
   * 「按单张处理」按钮文字（次要文字色，13sp）。
   */
  internal val treatAsSingleButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.digit_albumpage_treat_single),
        color = SysaTraColors.TextSecondary,
        fontSize = 13.sp
    )
  }
}
