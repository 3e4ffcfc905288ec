package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue

/** Which part of the card deck the screen currently shows; exactly one stage at a time. */
internal sealed interface DeckStage {
    /** The live swipeable stack of cards. */
    data object Cards : DeckStage

    /**
     * Covers the gap right after one stop's last photo is swiped, before the next stop is shown.
     */
    data class Transition(
        /** The exhausted queue. */
        val previousQueue: WishlistPhotoPlaceQueue,
        /** The next place's name, or null while it isn't known. */
        val nextPlaceName: String? = null,
    ) : DeckStage

    /**
     * The end stage; unlike Transition, it carries no queue or place name.
     */
    data object Finished : DeckStage
}
