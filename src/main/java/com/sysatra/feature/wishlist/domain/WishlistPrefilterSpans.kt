package com.sysatra.feature.wishlist.domain

/** Half-widths in degrees of the window around a point that a radius in metres covers. */
internal data class WishlistPrefilterSpans(val latitude: Double, val longitude: Double)
