package com.sysatra.feature.wishlist.domain

/**
 * One photo offered as a cover candidate in the editor.
 */
data class WishlistCoverPhoto(val id: String, val uri: String)
