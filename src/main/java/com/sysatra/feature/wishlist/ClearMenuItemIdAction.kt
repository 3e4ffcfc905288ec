/*
 * Returns a no-argument callback that writes null into the given menu item id state.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

@Suppress("FunctionNaming")
internal fun ClearMenuItemIdAction(menuItemIdState: MutableState<String?>): () -> Unit = {
    menuItemIdState.value = null
}
