/*
 * Zero-argument function reference that calls clearNotInterestedFailed on its receiver, which must
 * be a WishlistHomeViewModel or the cast throws.
 */
package com.sysatra.feature.wishlist

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WishlistHomeClearNotInterestedFailedRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, WishlistHomeViewModel::class.java, "clearNotInterestedFailed", "clearNotInterestedFailed()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WishlistHomeViewModel).clearNotInterestedFailed()
    }
}
