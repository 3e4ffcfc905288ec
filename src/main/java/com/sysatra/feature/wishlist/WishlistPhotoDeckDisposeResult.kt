/*
 * Supplies a DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.DisposableEffectResult

private class WishlistPhotoDeckDisposeResult : DisposableEffectResult {
  override fun dispose() = Unit
}
