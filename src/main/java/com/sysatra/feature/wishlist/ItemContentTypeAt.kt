package com.sysatra.feature.wishlist

/**
 * Maps a list position to contentType(items[p1]). Out-of-range indices throw.
 */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
