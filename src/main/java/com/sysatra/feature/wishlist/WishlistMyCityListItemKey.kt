package com.sysatra.feature.wishlist

// Maps a list position to the key of the item at that position.
private class WishlistMyCityListItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
