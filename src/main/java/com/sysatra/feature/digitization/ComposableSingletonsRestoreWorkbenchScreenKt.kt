package com.sysatra.feature.digitization

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

/**
 * RestoreWorkbenchScreen 中各匿名 `@Composable` lambda 的稳定单例容器。
 */
internal object ComposableSingletonsRestoreWorkbenchScreenKt {
  /**
   * 提示弹窗确认按钮文字。
   */
  internal val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.digit_common_got_it))
  }

  /**
   * 提示弹窗正文。
   */
  internal val tipAlertText: @Composable () -> Unit = {
    Text(stringResource(R.string.digit_workbench_tip_alert))
  }

  /**
   * 额度不足错误文字。
   */
  internal val creditsErrorText: @Composable () -> Unit = {
    Text(stringResource(R.string.digit_workbench_err_credits))
  }

  /**
   * 工作台标题（17sp）。
   */
  internal val workbenchTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.digit_workbench_title), fontSize = 17.sp)
  }

  /**
   * 返回按钮图标。
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.digit_cd_back),
        tint = SysaTraColors.TextPrimary
    )
  }

  /**
   * 取消任务按钮文字。
   */
  internal val cancelTaskButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.digit_workbench_cancel_task), fontSize = 14.sp)
  }

  /**
   * 撤销版本按钮文字（单行，超长省略）。
   */
  internal val undoVersionButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.digit_workbench_undo_version),
        fontSize = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
  }

  /**
   * 完成修复按钮文字。
   */
  internal val doneRestoreButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.digit_workbench_done_restore), fontSize = 14.sp)
  }
}
