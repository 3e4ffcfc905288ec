/*
 * Gives UI code length selection as an (Int) -> Unit value that passes the index through
 * unchanged.
 */
package com.sysatra.feature.socialpublish.memoir.ui

// 函数引用：以所选下标调用 viewModel.selectLengthIndex()。
internal class SelectLengthIndexAction(private val viewModel: MemoirGenerationViewModel) : (Int) -> Unit {
  override fun invoke(index: Int) = viewModel.selectLengthIndex(index)
}
