package com.sysatra.feature.wishlist.domain

/** One page of a public wishlist's cover: a remote image, or the route map drawn last. */
sealed interface WishlistCoverPage {
    data class Remote(val url: String) : WishlistCoverPage
    data object RouteMap : WishlistCoverPage
}
