/*
 * Turns a key function of index and item into one taking only an index, by looking up each item in
 * the list.
 */
package com.sysatra.feature.wishlist

class ItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within the bounds of items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
