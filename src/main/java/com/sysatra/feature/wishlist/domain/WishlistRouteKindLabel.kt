/*
 * Names the two route kinds a label can show: walking or driving.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistRouteKindLabel {
    Walk,
    Drive,
}
