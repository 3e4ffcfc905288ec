/*
 * Gives UI code the credit-spend dismissal as a plain () -> Unit value.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：调用 viewModel.dismissCreditSpend()。
internal class DismissCreditSpendAction(private val viewModel: MemoirGenerationViewModel) : () -> Unit {
  override fun invoke() = viewModel.dismissCreditSpend()
}
