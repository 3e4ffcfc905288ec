package com.sysatra.feature.wishlist.domain

/** Why a wishlist draft fails validation. */
sealed interface WishlistDraftError {
    /**
     * Declaration order is not check order; NameTooLong is checked right after NameRequired.
     */
    data object NameRequired : WishlistDraftError
    data object DescriptionTooLong : WishlistDraftError
    data object InvalidCategory : WishlistDraftError
    /** Name exceeds 50 runes. */
    data object NameTooLong : WishlistDraftError
}
