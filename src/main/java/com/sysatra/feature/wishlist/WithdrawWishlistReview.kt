/*
 * Withdraws the review for a place. On success it clears the place's published and draft memory
 * before calling onSaved and onDismiss.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

internal suspend fun withdrawWishlistReview(
    model: WishlistContributionViewModel,
    poiId: String,
    saving: MutableState<Boolean>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    failed: String,
    errorText: MutableState<String>,
) {
    val result = model.withdrawReview(poiId)
    saving.value = false
    if (result.isSuccess) {
        model.memory.clearPublished(poiId)
        model.memory.clearDraft(poiId)
        onSaved()
        onDismiss()
    }
    // An exception without a message falls back to failed.
    result.exceptionOrNull()?.let {
        errorText.value = it.message ?: failed
    }
}
