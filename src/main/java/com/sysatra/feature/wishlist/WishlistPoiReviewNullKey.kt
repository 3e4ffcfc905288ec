/*
 * A function that ignores its argument and always returns null.
 */
package com.sysatra.feature.wishlist

internal object WishlistPoiReviewNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
