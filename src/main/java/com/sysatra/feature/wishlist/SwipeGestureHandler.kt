/*
 * Feeds pointer input to the view model by running awaitSwipeGesture anew for each gesture in
 * turn.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitSwipeGestures(viewModel: WishlistFromFootprintViewModel) {
    awaitEachGesture {
        awaitSwipeGesture(viewModel)
    }
}
