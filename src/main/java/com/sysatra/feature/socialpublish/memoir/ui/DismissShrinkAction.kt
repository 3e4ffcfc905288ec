/*
 * Gives UI code the shrink dismissal as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.dismissShrink()。
internal class DismissShrinkAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.dismissShrink()
}
