/*
 * Lists six wishlist footprint steps, in order from Pick through AiPreview.
 */
package com.sysatra.feature.wishlist

enum class WishlistFootprintStep {
    Pick,

    Scanning,

    NoGps,

    ConfirmHold,

    Meta,

    AiPreview,
}
