/*
 * Fetches a detail's public route from the repository, using the detail's id as the key.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistRouteDto

internal suspend fun WishlistPublicViewModel.fetchPublicRouteFor(detail: WishlistDetailDto): WishlistRouteDto =
    repository.getPublicWishlistRoute(detail.id)
