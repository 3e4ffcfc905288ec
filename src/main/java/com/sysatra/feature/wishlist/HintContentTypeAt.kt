/*
 * Maps an index to the content type of the hint at that position, throwing if the index is out of
 * range.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint

class HintContentTypeAt(
    private val contentType: (WishlistPlaceSearchHint) -> Any?,
    private val items: List<WishlistPlaceSearchHint>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
