package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistRouteDto

import java.util.concurrent.CancellationException

/**
 * Fetches the public route ahead of time. Cancellation is rethrown; any other
 * failure is handed back inside the result.
 */
internal suspend fun prefetchRoute(fetch: suspend () -> WishlistRouteDto): Result<WishlistRouteDto> {
    val result = runCatching { fetch() }
    val failure = result.exceptionOrNull()
    // runCatching also catches cancellation, so it is rethrown rather than returned as a failed
    // fetch.
    if (failure is CancellationException) throw failure
    return result
}
