/*
 * Turns a per-item key lambda into an index-based lookup; an out-of-range index throws.
 */
package com.sysatra.feature.socialpublish.ui

internal class LazyItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
