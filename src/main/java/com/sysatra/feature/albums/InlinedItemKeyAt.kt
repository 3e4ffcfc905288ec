/*
 * Maps a list index to the key the given function derives from items[index].
 */
package com.sysatra.feature.albums

private class InlinedItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
