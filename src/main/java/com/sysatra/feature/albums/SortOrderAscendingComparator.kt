/*
 * Sorts album photos by ascending sortOrder, and a null photo fails its non-null assertion.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

internal class SortOrderAscendingComparator : Comparator<AlbumPhotoDto?> {
    override fun compare(o1: AlbumPhotoDto?, o2: AlbumPhotoDto?): Int {
        return compareValues(o1!!.sortOrder, o2!!.sortOrder)
    }
}
