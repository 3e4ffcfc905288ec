/*
 * One-argument function reference that forwards a WishlistSummaryDto to markNotInterested on its
 * receiver. The receiver is cast to WishlistHomeViewModel on each call, so any other receiver
 * throws.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WishlistHomeMarkNotInterestedRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, WishlistHomeViewModel::class.java, "markNotInterested", "markNotInterested(Lcom/sysatra/core/model/WishlistSummaryDto;)V", 0),
    Function1<WishlistSummaryDto, Unit> {
    override fun invoke(item: WishlistSummaryDto) {
        (this.receiver as WishlistHomeViewModel).markNotInterested(item)
    }
}
