/*
 * Maps an index to the key of the hint at that position, throwing IndexOutOfBoundsException for
 * indexes outside items.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint

class HintKeyAt(
    private val key: (WishlistPlaceSearchHint) -> Any,
    private val items: List<WishlistPlaceSearchHint>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
