/*
 * Looks up the candidate at an index and returns its key from the supplied function, throwing on
 * bad indexes.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate

class PlaceKeyAt(
    private val key: (WishlistAddPlaceCandidate) -> Any,
    private val items: List<WishlistAddPlaceCandidate>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
