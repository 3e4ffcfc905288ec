package com.sysatra.feature.wishlist

// Maps a list position to the content type of the item at that position.
private class WishlistMyCityListItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * The index must lie within items; the content type may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
