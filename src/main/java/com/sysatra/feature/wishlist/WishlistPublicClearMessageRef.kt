/*
 * Zero-argument function reference that calls clearMessage on its receiver, which must be a
 * WishlistPublicViewModel or the cast throws.
 */
package com.sysatra.feature.wishlist

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WishlistPublicClearMessageRef(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, WishlistPublicViewModel::class.java, "clearMessage", "clearMessage()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WishlistPublicViewModel).clearMessage()
    }
}
