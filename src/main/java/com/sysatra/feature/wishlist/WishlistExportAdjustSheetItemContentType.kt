/*
 * Maps a lazy-list index to a content type by applying the given function to the city at that
 * index.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistExportCity

private class WishlistExportAdjustSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<WishlistExportCity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
