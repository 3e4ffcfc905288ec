/*
 * Withdraws the photo for a place through the view model and clears the saving flag. On success it
 * calls onSaved and then onDismiss.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

internal suspend fun withdrawWishlistPhoto(
    model: WishlistContributionViewModel,
    poiId: String,
    saving: MutableState<Boolean>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    failed: String,
    errorText: MutableState<String>,
) {
    val result = model.withdrawPhoto(poiId)
    saving.value = false
    if (result.isSuccess) {
        onSaved()
        onDismiss()
    }
    // A failure shows the exception message, or failed when the exception has none.
    result.exceptionOrNull()?.let {
        errorText.value = it.message ?: failed
    }
}
