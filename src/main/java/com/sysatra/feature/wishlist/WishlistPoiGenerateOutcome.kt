/*
 * Results of a POI review text generation: Ready carries the texts plus charge and balance counts,
 * while Insufficient, Mismatch and Failed carry nothing.
 */
package com.sysatra.feature.wishlist

sealed interface WishlistPoiGenerateOutcome {
    data class Ready(
        val texts: List<String>,
        val charged: Int,
        val freeRemaining: Int?,
        val creditsRemaining: Int,
    ) : WishlistPoiGenerateOutcome

    data object Insufficient : WishlistPoiGenerateOutcome
    data object Mismatch : WishlistPoiGenerateOutcome
    data object Failed : WishlistPoiGenerateOutcome
}
