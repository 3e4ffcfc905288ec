/*
 * Loads a wishlist's public route by id through the view model's repository.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistRouteDto

internal suspend fun WishlistPublicViewModel.fetchPublicRouteById(
    wishlistId: String,
): WishlistRouteDto = repository.getPublicWishlistRoute(wishlistId)
