/*
 * On disposal, tells the caller that the row menu is no longer active.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlaceRowMenuDisposeEffect(
    private val onMenuActive: (Boolean) -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so a menu that is already closed sends nothing.
        if (menuOpen.value) {
            onMenuActive(false)
        }
    }
}
