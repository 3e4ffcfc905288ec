/*
 * Wraps the discover view model's pullRefresh as a no-argument callback.
 */
package com.sysatra.feature.wishlist

@Suppress("FunctionNaming")
internal fun PullRefreshAction(viewModel: WishlistDiscoverViewModel): () -> Unit =
    { viewModel.pullRefresh() }
