/*
 * Fixed sizes and caps for the recommendation shelf, plus a helper for counting result pages.
 */
package com.sysatra.feature.wishlist.domain

object WishlistRecommendationShelfSpec {
    const val columnCount = 2
    const val rowCount = 2
    const val displayLimit = 8
    const val pageSize = 50
    const val recallShortlistLimit = 20
    const val recallExtensionPageSize = 20
    const val recallMaxLimit = 60
    const val familyMax = 1
    const val userPublicPriority = 5
    const val geo5Precision = 5
    const val maxPageCount = 8

    /**
     * Pages of 50 needed for the larger of total and returned, clamped to 1 through 8: 0 gives 1,
     * 120 gives 3, 1000 gives 8.
     */
    fun pageCount(total: Int, returned: Int): Int {
        val terminal = maxOf(total, returned)
        return ((terminal + pageSize - 1) / pageSize).coerceIn(1, maxPageCount)
    }
}
