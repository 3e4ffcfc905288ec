/*
 * Turns a key function that takes an item into one that takes an index, via items[index].
 */
package com.sysatra.feature.socialpublish.ui

internal class DeliveredPhotosKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        key(items[index])
}
