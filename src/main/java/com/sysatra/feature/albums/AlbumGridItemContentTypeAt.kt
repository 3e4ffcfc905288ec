/*
 * Maps a grid index to the content type of the album at that position in items.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

private class AlbumGridItemContentTypeAt(
    private val contentType: (AlbumDto) -> Any?,
    private val items: List<AlbumDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
