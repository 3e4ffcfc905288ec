/*
 * Maps a list index to a content type by passing items[index] to the given function; an index
 * outside the list throws.
 */
package com.sysatra.feature.albums

private class InlinedItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
