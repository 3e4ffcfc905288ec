package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue

/** What a photo deck opens with: its [mode], the place [queue] and the [cards] to show. */
internal data class DeckLaunch(
    val mode: WishlistPhotoDeckMode,
    val queue: WishlistPhotoPlaceQueue,
    val cards: List<WishlistGpsStill>,
)
