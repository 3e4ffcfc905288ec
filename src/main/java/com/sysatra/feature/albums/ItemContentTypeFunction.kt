/*
 * Turns a content-type function that takes an item into one that takes an index, by reading
 * items[index].
 */
package com.sysatra.feature.albums

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
