/*
 * Orders photos by the supplied comparator and breaks ties by addedAt compared as text; a null
 * addedAt becomes empty, so it sorts first.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

class ServerAddedOrderThenBy<T : Comparable<T>>(
    private val thenBy: Comparator<in AlbumPhotoDto>,
) : Comparator<AlbumPhotoDto> {
    override fun compare(
        a: AlbumPhotoDto,
        b: AlbumPhotoDto,
    ): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.addedAt ?: "", b.addedAt ?: "")
    }
}
