/*
 * Adapts a per-review content-type function into an index-based one by looking the review up in
 * items.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPoiReviewDto

internal class WishlistPoiReviewItemContentType(
    private val contentType: (WishlistPoiReviewDto) -> Any?,
    private val items: List<WishlistPoiReviewDto>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
