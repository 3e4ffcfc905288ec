/*
 * Gets the key for an index by applying the key function to the item at that index.
 */
package com.sysatra.feature.shared

class SharedAlbumKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
