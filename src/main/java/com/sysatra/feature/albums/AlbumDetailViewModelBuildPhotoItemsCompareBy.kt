/*
 * Orders album photos by ascending sortOrder with compareValues, so equal values compare as zero.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumPhotoDto

class AlbumDetailViewModelBuildPhotoItemsCompareBy : Comparator<AlbumPhotoDto>

{
    override fun compare(
        o1: AlbumPhotoDto,
        o2: AlbumPhotoDto,
    ): Int = compareValues(o1.sortOrder, o2.sortOrder)
    ;
}
