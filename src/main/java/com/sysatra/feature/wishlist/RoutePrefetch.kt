package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistRouteDto
import java.util.concurrent.CancellationException

/**
 * Every fetch failure, including Error subclasses, becomes Result.failure, so only cancellation
 * escapes.
 */
private suspend fun runRoutePrefetch(
    fetch: suspend () -> WishlistRouteDto,
): Result<WishlistRouteDto> =
    try {
        Result.success(fetch())
    } catch (e: CancellationException) {
        // Cancellation propagates instead of being wrapped as a failed result.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
