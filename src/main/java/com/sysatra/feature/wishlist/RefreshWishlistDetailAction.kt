/*
 * Wraps the detail view model's refresh as a no-argument callback.
 */
package com.sysatra.feature.wishlist

@Suppress("FunctionNaming")
internal fun RefreshWishlistDetailAction(
    viewModel: WishlistDetailViewModel,
): () -> Unit = { viewModel.refresh() }
