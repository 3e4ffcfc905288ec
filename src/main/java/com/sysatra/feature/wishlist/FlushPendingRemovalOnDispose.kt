/*
 * Builds a DisposableEffect result whose dispose flushes the detail view model's pending removal.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.DisposableEffectResult

@Suppress("FunctionNaming")
internal fun FlushPendingRemovalOnDispose(
    viewModel: WishlistDetailViewModel,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() = viewModel.flushPendingRemoval()
}
