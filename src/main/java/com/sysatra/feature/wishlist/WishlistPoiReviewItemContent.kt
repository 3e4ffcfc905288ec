/*
 * Draws one lazy-list entry: it looks up the review at index and shows it in a
 * WishlistPoiReviewRow whose click can set pending.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sysatra.core.model.WishlistPoiReviewDto

@Composable
internal fun LazyItemScope.WishlistPoiReviewItemContent(
    index: Int,
    items: List<WishlistPoiReviewDto>,
    pending: MutableState<WishlistPoiReviewDto?>,
) {
    // An index outside items throws here.
    val review = items[index]
    // Own reviews cannot be picked as the pending review.
    WishlistPoiReviewRow(review, onClick = { if (!review.isMine) pending.value = review })
}
