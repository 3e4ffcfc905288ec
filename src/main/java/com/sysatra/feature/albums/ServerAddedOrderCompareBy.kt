/*
 * Orders album photos by ascending sortOrder; equal orders give 0, so a stable sort keeps the
 * input order.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

/** 按 sortOrder 升序比较。 */
class ServerAddedOrderCompareBy<T : Comparable<T>> : Comparator<AlbumPhotoDto> {
    override fun compare(
        a: AlbumPhotoDto,
        b: AlbumPhotoDto,
    ): Int = compareValues(a.sortOrder, b.sortOrder)
}
