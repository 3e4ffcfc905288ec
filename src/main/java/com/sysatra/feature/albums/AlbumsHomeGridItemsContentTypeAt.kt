package com.sysatra.feature.albums

/**
 * Maps a grid index to the content type of the item at that position.
 */
internal class AlbumsHomeGridItemsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * The index must be within items; the returned content type may be null.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
