package com.sysatra.feature.wishlist.domain

/** One photo cell of the discover card mosaic, in dp from the mosaic's top-left. */
data class WishlistDiscoverMosaicFrame(val x: Float, val y: Float, val width: Float, val height: Float)
