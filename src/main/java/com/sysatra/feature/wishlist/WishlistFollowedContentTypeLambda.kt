/*
 * Maps a lazy-list index to a content type by applying contentType to the item at that index.
 */
package com.sysatra.feature.wishlist

import kotlin.jvm.internal.Lambda

class WishlistFollowedContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
