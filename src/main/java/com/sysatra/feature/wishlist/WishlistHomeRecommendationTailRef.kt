/*
 * One-argument function reference that passes reportedCount unchanged to onRecommendationTail on
 * its receiver, which is cast to WishlistHomeViewModel on each call.
 */
package com.sysatra.feature.wishlist

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WishlistHomeRecommendationTailRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, WishlistHomeViewModel::class.java, "onRecommendationTail", "onRecommendationTail(I)V", 0),
    Function1<Int, Unit> {
    override fun invoke(reportedCount: Int) {
        (this.receiver as WishlistHomeViewModel).onRecommendationTail(reportedCount)
    }
}
