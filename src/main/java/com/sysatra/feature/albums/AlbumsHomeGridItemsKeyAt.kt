package com.sysatra.feature.albums

/**
 * Maps a grid index to the key of the item at that position.
 */
internal class AlbumsHomeGridItemsKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * The index must be within items; otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
