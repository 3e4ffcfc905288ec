/*
 * Wraps another comparator and breaks its ties by sort order, so ordering keys can be chained.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

/** Tie-breaker by [AlbumPhotoDto.sortOrder] when [base] finds rows equal. */
internal class SortOrderComparator(
    private val base: Comparator<AlbumPhotoDto>
) : Comparator<AlbumPhotoDto> {
    override fun compare(a: AlbumPhotoDto, b: AlbumPhotoDto): Int {
        val nested = base.compare(a, b)
        if (nested != 0) return nested
        // compareValues puts a null sort order ahead of any set value.
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
