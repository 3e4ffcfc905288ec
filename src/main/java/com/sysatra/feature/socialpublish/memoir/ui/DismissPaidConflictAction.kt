/*
 * Gives UI code the paid-conflict dismissal as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.dismissPaidConflict()。
internal class DismissPaidConflictAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.dismissPaidConflict()
}
