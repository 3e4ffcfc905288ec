/*
 * Defines a closed set of stateless validation errors for a wishlist place, so a `when` over them
 * can be exhaustive without an else branch.
 */
package com.sysatra.feature.wishlist.domain

/** Validation errors for a wishlist place. */
sealed interface WishlistPlaceError {
    data object NameRequired : WishlistPlaceError
    data object NameTooLong : WishlistPlaceError
    data object BlurbTooLong : WishlistPlaceError
    data object PointIncomplete : WishlistPlaceError
    data object CityQidScope : WishlistPlaceError
    data object CityQidRequired : WishlistPlaceError
}
