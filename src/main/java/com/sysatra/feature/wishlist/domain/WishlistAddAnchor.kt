package com.sysatra.feature.wishlist.domain

/** Where the place search is centred: the device location, anywhere, or the places already visited. */
enum class WishlistAddAnchor { DeviceLocation, Anywhere, VisitedPlaces }

/** Before the user picks, the anchor follows whether a device coordinate was found. */
fun wishlistInitialAddAnchor(hasDevicePoint: Boolean): WishlistAddAnchor =
    if (hasDevicePoint) WishlistAddAnchor.DeviceLocation else wishlistAnchorAfterDeviceFailure()

/** Without a device coordinate the search falls back to Anywhere. */
fun wishlistAnchorAfterDeviceFailure(): WishlistAddAnchor = WishlistAddAnchor.Anywhere
