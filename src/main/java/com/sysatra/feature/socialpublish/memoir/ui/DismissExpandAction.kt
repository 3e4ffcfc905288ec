/*
 * Gives UI code the expand dismissal as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.dismissExpand()。
internal class DismissExpandAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.dismissExpand()
}
