package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistBoundPhotoSequence
import com.sysatra.feature.wishlist.domain.WishlistGpsStill

/**
 * What the bound browser opens with: the photo [sequence], the [stills] keyed by id, and the
 * [startAssetId] of the still to start on.
 */
internal data class BoundBrowserLaunch(
    val sequence: WishlistBoundPhotoSequence,
    val stills: Map<String, WishlistGpsStill>,
    val startAssetId: String,
)
