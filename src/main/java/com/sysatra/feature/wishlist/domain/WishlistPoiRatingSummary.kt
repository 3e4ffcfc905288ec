package com.sysatra.feature.wishlist.domain

sealed class WishlistPoiRatingSummary {
    /** Too few ratings to show an average; only the count is shown. */
    data class CountOnly(val count: Int) : WishlistPoiRatingSummary()

    /**
     * Built only for five or more ratings, with the average already formatted.
     */
    data class WithAverage(val averageText: String, val count: Int) : WishlistPoiRatingSummary()
}
