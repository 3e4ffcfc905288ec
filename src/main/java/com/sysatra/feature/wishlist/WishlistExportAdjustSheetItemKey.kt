/*
 * Maps a lazy-list index to an item key by applying the key function to the city at that index.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistExportCity

private class WishlistExportAdjustSheetItemKey(
    private val key: (Any) -> Any,
    private val items: List<WishlistExportCity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
