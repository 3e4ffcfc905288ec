/*
 * Wraps another comparator and breaks its ties by fingerprint, so comparators can be chained into
 * a multi-key order.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

/** Tie-breaker by [AlbumPhotoDto.fingerprintId] when [base] finds rows equal. */
internal class FingerprintComparator(
    private val base: Comparator<AlbumPhotoDto>
) : Comparator<AlbumPhotoDto> {
    override fun compare(a: AlbumPhotoDto, b: AlbumPhotoDto): Int {
        val nested = base.compare(a, b)
        if (nested != 0) return nested
        // compareValues puts a null ahead of any non-null value.
        return compareValues(a.fingerprintId, b.fingerprintId)
    }
}
