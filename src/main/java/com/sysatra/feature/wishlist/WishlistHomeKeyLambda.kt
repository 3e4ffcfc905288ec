/*
 * Maps a lazy-list index to a key by applying key to the item at that index, which must be within
 * items.
 */
package com.sysatra.feature.wishlist

import kotlin.jvm.internal.Lambda

class WishlistHomeKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1),
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
