/*
 * Screen state for the not-interested list: records plus loading and failure flags.
 */
package com.sysatra.feature.wishlist

data class WishlistNotInterestedUiState(
    val records: List<WishlistNotInterestedRecord> = emptyList(),
    val loading: Boolean = true,
    val failed: Boolean = false,
)
