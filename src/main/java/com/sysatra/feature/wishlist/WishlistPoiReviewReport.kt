/*
 * Reports a review by its id; the returned text replaces notice, which stays unchanged if report
 * throws.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState
import com.sysatra.core.model.WishlistPoiReviewDto

internal suspend fun reportReview(
    report: suspend (String) -> String,
    review: WishlistPoiReviewDto,
    notice: MutableState<String?>,
) {
    notice.value = report(review.id)
}
