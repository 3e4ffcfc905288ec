/*
 * Turns a per-review key function into an index-based one by reading items at that index.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPoiReviewDto

internal class WishlistPoiReviewItemKey(
    private val key: (WishlistPoiReviewDto) -> Any,
    private val items: List<WishlistPoiReviewDto>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
