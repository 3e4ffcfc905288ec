/*
 * Closed set of picker display states: loading, empty carrying a WishlistFootprintEmptyKind, or
 * rows.
 */
package com.sysatra.feature.wishlist.domain

sealed interface WishlistFootprintPickPresentation {
    data object Loading : WishlistFootprintPickPresentation

    data class Empty(val kind: WishlistFootprintEmptyKind) : WishlistFootprintPickPresentation

    data object Rows : WishlistFootprintPickPresentation
}
