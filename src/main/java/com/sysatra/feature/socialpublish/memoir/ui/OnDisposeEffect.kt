/*
 * Implements DisposableEffectResult so the Compose dispose step forwards straight to the view
 * model's onDisappear.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.runtime.DisposableEffectResult

// 页面内 DisposableEffect 释放时通知 viewModel 页面已离开
internal class OnDisposeEffect(private val viewModel: MemoirGenerationViewModel) : DisposableEffectResult {
  override fun dispose() = viewModel.onDisappear()
}
