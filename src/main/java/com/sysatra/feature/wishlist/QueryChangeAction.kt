/*
 * Forwards each changed query string to the discover view model's onQuery.
 */
package com.sysatra.feature.wishlist

@Suppress("FunctionNaming")
internal fun QueryChangeAction(
    viewModel: WishlistDiscoverViewModel,
): (String) -> Unit = { query -> viewModel.onQuery(query) }
