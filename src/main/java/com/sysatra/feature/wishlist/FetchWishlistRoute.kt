/*
 * Loads one wishlist's route from the view model's repository, by id.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistRouteDto

private suspend fun WishlistDetailViewModel.fetchWishlistRoute(id: String): WishlistRouteDto =
    repository.getMyWishlistRoute(id)
