package com.sysatra.feature.wishlist

import kotlinx.coroutines.flow.update

/** Marks the entry as not interesting; a blank name or a failed store write shows a notice instead. */
internal suspend fun WishlistPublicViewModel.markNotInterested(wishlistId: String, name: String) {
    // A blank name skips the store write and is reported as a failure.
    val marked = if (name.isBlank()) false else {
        runCatching { notInterested.block(wishlistId, name) }.isSuccess
    }
    _uiState.update {
        if (marked) it.copy(markedNotInterested = true)
        else it.copy(notice = WishlistPublicNotice.NotInterestedFailed)
    }
}
