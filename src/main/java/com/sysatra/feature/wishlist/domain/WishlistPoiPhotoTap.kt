package com.sysatra.feature.wishlist.domain

/**
 * Two outcomes a photo tap can map to: Preview or Toggle.
 */
enum class WishlistPoiPhotoTap {
    Preview,
    Toggle,
}
