/*
 * Gives UI code the alert dismissal as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.dismissAlert()。
internal class DismissAlertAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.dismissAlert()
}
