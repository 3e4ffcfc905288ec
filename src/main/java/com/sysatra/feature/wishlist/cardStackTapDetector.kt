package com.sysatra.feature.wishlist

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckTapZone
import com.sysatra.feature.wishlist.domain.wishlistPhotoDeckTapZone

/**
 * Tap listener of the card stack: a long press fires the current long-press callback, a tap is
 * mapped to a deck tap zone and forwarded to the current tap callback when it hits one.
 */
internal suspend fun PointerInputScope.cardStackTapDetector(
    currentOnLongPress: State<() -> Unit>,
    card: WishlistGpsStill,
    playHitPx: Float,
    currentOnTap: State<(WishlistPhotoDeckTapZone) -> Unit>,
) {
    // Callbacks are read through State at event time, so the latest lambdas run without restarting
    // this detector. Taps are placed by x within this area's width, and a tap matching no zone is
    // dropped.
    detectTapGestures(
        onLongPress = { currentOnLongPress.value.invoke() },
        onTap = { offset ->
            val zone = wishlistPhotoDeckTapZone(offset.x, size.width.toFloat(), card.isVideo, playHitPx)
            if (zone != null) currentOnTap.value.invoke(zone)
        },
    )
}
