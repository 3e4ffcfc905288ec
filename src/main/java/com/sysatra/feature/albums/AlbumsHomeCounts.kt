/*
 * Sums per-album counts from a caller-supplied function. An empty list yields zero.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

object AlbumsHomeCounts {
    fun totalPhotoCount(
        albums: List<AlbumDto>,
        groupCountFor: (AlbumDto) -> Int,
    ): Int = albums.sumOf(groupCountFor)
}
