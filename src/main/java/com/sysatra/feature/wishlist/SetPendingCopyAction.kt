/*
 * Returns a callback that stores the given summary item in the pending copy state, replacing any
 * earlier value.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

import com.sysatra.core.model.WishlistSummaryDto

@Suppress("FunctionNaming")
internal fun SetPendingCopyAction(
    item: WishlistSummaryDto,
    pendingCopyState: MutableState<WishlistSummaryDto?>,
): () -> Unit = {
    pendingCopyState.value = item
}
