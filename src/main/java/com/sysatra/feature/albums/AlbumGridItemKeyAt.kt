/*
 * Maps a grid index to the key of the album at that position in items.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

private class AlbumGridItemKeyAt(
    private val key: (AlbumDto) -> Any,
    private val items: List<AlbumDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
