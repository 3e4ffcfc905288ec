/*
 * Lists the four kinds of wishlist quota that a limit can apply to.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistQuotaAxis {
    Private, Public, Follow, Place
}
