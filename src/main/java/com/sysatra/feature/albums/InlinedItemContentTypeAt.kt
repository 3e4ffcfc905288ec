/*
 * Maps a list index to a content type by applying the given function to items[index]; an index
 * outside the list throws.
 */
package com.sysatra.feature.albums

private class InlinedItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
