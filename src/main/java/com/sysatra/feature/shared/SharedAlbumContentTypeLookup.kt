/*
 * Gets the content type for an index by applying the given function to the item at that index.
 */
package com.sysatra.feature.shared

class SharedAlbumContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
