package com.sysatra.feature.wishlist.domain

/** Which kind of credit a wishlist draft consumes. */
enum class WishlistDraftCreditKind {
    Free,
    Paid,
}
