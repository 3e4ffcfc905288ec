/*
 * Wraps the discover view model's selectCategory as a category-string callback.
 */
package com.sysatra.feature.wishlist

@Suppress("FunctionNaming")
internal fun CategorySelectAction(
    viewModel: WishlistDiscoverViewModel,
): (String) -> Unit = { category -> viewModel.selectCategory(category) }
