/*
 * Fetches the remaining recommendation pages concurrently. Each launched coroutine stores its
 * page's discovered items in the shared pages array.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RecommendationPoolFetcher(
    private val pageCount: Int,
    private val pages: Array<List<WishlistSummaryDto>>,
    private val viewModel: WishlistHomeViewModel,
    private val pageSize: Int,
) {
    /** Launches one fetch per remaining page; page 0 is left to the caller. */
    suspend fun fetch(scope: CoroutineScope) {
        for (page in 1 until pageCount) {
            // fetch returns right after launching, so the pages are filled only as these
            // coroutines complete.
            scope.launch {
                // The offset is page times pageSize, so with pageSize 20, page 2 starts at item
                // 40.
                pages[page] = viewModel.repository.discoverWishlists(limit = pageSize, offset = page * pageSize).items
            }
        }
    }
}
