package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

/**
 * Orders by [base]; when equal, by [AlbumPhotoDto.presentationSort], with missing values last.
 */
internal class PresentationSortComparator(
    private val base: Comparator<AlbumPhotoDto>
) : Comparator<AlbumPhotoDto> {
    override fun compare(a: AlbumPhotoDto, b: AlbumPhotoDto): Int {
        val nested = base.compare(a, b)
        if (nested != 0) return nested
        // Int.MAX_VALUE stands in for null, so an explicit MAX_VALUE ties with unsorted rows.
        val pa = a.presentationSort ?: Int.MAX_VALUE
        val pb = b.presentationSort ?: Int.MAX_VALUE
        return compareValues(pa, pb)
    }
}
