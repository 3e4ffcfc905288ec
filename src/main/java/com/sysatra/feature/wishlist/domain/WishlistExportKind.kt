package com.sysatra.feature.wishlist.domain

/** Which wishlist export artifact is produced. */
enum class WishlistExportKind {
    Poster,
    Moments,
}
