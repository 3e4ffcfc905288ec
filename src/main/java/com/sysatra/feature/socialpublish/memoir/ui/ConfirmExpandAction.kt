/*
 * Gives UI code the expand confirmation as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.confirmExpand()。
internal class ConfirmExpandAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.confirmExpand()
}
