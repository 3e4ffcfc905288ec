/*
 * Gives UI code the shrink confirmation as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.confirmShrink()。
internal class ConfirmShrinkAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.confirmShrink()
}
