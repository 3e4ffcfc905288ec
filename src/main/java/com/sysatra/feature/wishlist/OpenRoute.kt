/*
 * Passes a detail and its pending route call to applyOpenedRoute, plus a lambda that fetches that
 * detail's public route.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistRouteDto

import kotlinx.coroutines.Deferred

internal suspend fun WishlistPublicViewModel.openRoute(
    detail: WishlistDetailDto,
    routeCall: Deferred<Result<WishlistRouteDto>>,
) = applyOpenedRoute(
    detail,
    routeCall,
    { fetchPublicRouteFor(detail) },
)
