/*
 * Makes the same refresh call as RefreshWishlistDetailAction, wrapped as a separate retry
 * callback.
 */
package com.sysatra.feature.wishlist

@Suppress("FunctionNaming")
internal fun RefreshWishlistDetailRetryAction(
    viewModel: WishlistDetailViewModel,
): () -> Unit = { viewModel.refresh() }
