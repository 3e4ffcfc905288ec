package com.sysatra.feature.wishlist

/**
 * Maps a list position to contentType(items[index]). Out-of-range indices throw.
 */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
