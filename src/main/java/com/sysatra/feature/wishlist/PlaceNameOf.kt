package com.sysatra.feature.wishlist

import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.wishlist.domain.WishlistBoundPhotoSequence

/**
 * 查询照片此刻所属序列的地名.
 */
private suspend fun placeNameOf(sequence: WishlistBoundPhotoSequence, photo: TimelinePhoto): String? =
    sequence.placeName(photo.id.toString())
