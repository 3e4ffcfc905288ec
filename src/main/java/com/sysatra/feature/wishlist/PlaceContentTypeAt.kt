/*
 * Adapts a per-candidate content-type function to index lookups over items; an index outside items
 * throws IndexOutOfBoundsException.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate

class PlaceContentTypeAt(
    private val contentType: (WishlistAddPlaceCandidate) -> Any?,
    private val items: List<WishlistAddPlaceCandidate>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
