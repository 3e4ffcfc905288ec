/*
 * Opens a route for a loaded detail by passing the detail and its pending route call on to
 * applyOpenedRoute.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistRouteDto
import kotlinx.coroutines.Deferred

private suspend fun WishlistDetailViewModel.openLoadedRoute(
    detail: WishlistDetailDto,
    routeCall: Deferred<Result<WishlistRouteDto>>,
) {
    applyOpenedRoute(detail, routeCall) {
        // This lambda fetches the route again by the detail's own id, and applyOpenedRoute decides
        // whether it runs.
        repository.getMyWishlistRoute(detail.id)
    }
}
