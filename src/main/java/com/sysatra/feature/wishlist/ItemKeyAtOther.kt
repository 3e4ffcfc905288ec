package com.sysatra.feature.wishlist

/**
 * Maps a list position to key(items[index]). An out-of-range index throws.
 */
private class ItemKeyAtOther(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
