package com.sysatra.feature.wishlist

/** The step the create-path sheet shows: the path picker, or the footprint page in its place. */
enum class WishlistCreateStep { Path, Footprint }
