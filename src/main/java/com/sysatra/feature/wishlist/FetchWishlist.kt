/*
 * Loads one wishlist's detail from the view model's repository, by id.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto

private suspend fun WishlistDetailViewModel.fetchWishlist(id: String): WishlistDetailDto =
    repository.getMyWishlist(id)
