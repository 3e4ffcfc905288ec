package com.sysatra.feature.wishlist

import kotlin.jvm.internal.Lambda

/**
 * Key function that returns null for any item it is given.
 */
object WishlistHomeKeyDefault : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
