/*
 * Turns a content-type function that takes an item into one that takes an index, by looking up
 * items[index].
 */
package com.sysatra.feature.shared

private class SharedAlbumDetailContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
