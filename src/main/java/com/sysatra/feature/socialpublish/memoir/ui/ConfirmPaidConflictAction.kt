/*
 * Gives UI code the paid-conflict confirmation as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.confirmPaidConflict()。
internal class ConfirmPaidConflictAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.confirmPaidConflict()
}
