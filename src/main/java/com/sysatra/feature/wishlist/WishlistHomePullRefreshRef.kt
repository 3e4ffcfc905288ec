/*
 * Zero-argument function reference that calls pullRefresh on its receiver, which is cast to
 * WishlistHomeViewModel on every call.
 */
package com.sysatra.feature.wishlist

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WishlistHomePullRefreshRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, WishlistHomeViewModel::class.java, "pullRefresh", "pullRefresh()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WishlistHomeViewModel).pullRefresh()
    }
}
