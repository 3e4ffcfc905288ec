/*
 * Splits rows into two ranks; rows of the same rank compare equal.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

/**
 * Sorts rows with [AlbumPhotoDto.isPresentationRepresentative] set before all others.
 */
internal class PresentationRepresentativeComparator : Comparator<AlbumPhotoDto> {
    /**
     * Negating the flag maps true to false, and false sorts before true, so representatives come
     * first.
     */
    override fun compare(a: AlbumPhotoDto, b: AlbumPhotoDto): Int =
        compareValues(
            !(a.isPresentationRepresentative),
            !(b.isPresentationRepresentative)
        )
}
