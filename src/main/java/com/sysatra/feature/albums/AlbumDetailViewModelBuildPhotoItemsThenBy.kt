/*
 * Breaks ties from the wrapped comparator by comparing addedAt strings, where a null addedAt
 * becomes empty and sorts before any non-empty value.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

class AlbumDetailViewModelBuildPhotoItemsThenBy(
    private val comparator: Comparator<AlbumPhotoDto>
) 
    : Comparator<AlbumPhotoDto>

{
    override fun compare(
        o1: AlbumPhotoDto,
        o2: AlbumPhotoDto,
    ): Int {
        val primary = comparator.compare(o1, o2)
        if (primary != 0) return primary
        return compareValues(o1.addedAt.orEmpty(), o2.addedAt.orEmpty())
    }
    ;
}
