/*
 * Gives UI code the credit-spend confirmation as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.confirmCreditSpend()。
internal class ConfirmCreditSpendAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.confirmCreditSpend()
}
