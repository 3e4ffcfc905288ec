/*
 * Lists the six distinct outcomes a cover save can end in.
 */
package com.sysatra.feature.wishlist.domain

/** Distinct save outcomes. */
enum class WishlistCoverSaveNotice {
    SubmittedForReview,
    OrderUpdated,
    Updated,
    AddedAndApprovedReordered,
    AddedApprovedOrderHeld,
    AddedExistingNotReReviewed,
}
