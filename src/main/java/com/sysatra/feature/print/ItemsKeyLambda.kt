/*
 * Turns a per-item key function into a per-index key lookup over items.
 */
package com.sysatra.feature.print

class ItemsKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
