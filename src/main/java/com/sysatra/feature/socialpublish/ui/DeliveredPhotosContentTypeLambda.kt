/*
 * Turns a content-type function that takes an item into one that takes an index, using
 * items[index].
 */
package com.sysatra.feature.socialpublish.ui

internal class DeliveredPhotosContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
