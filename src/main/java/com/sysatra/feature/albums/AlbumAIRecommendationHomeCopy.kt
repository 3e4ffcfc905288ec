/*
 * Supplies string resource IDs for the home recommendation strip and its list, a 5,000 ms undo
 * duration, and the toast chosen for each dismiss reason.
 */
package com.sysatra.feature.albums

/** Copy and timing for home strip recommendation interactions. */
object AlbumAIRecommendationHomeCopy {
    const val UNDO_DURATION_MS: Long = 5_000L

    fun sectionTitleRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_suggest_section
    fun viewCountRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_recommendations_view_count
    fun viewCountA11yRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_recommendations_view_count_a11y
    fun listNavRes(): Int = com.sysatra.feature.albums.R.string.albums_ai_recommendations_list_nav
    fun listCloseRes(): Int = com.sysatra.feature.albums.R.string.albums_close
    fun undoRes(): Int = com.sysatra.feature.albums.R.string.albums_undo

    /**
     * This is used as an expression without an else branch, so the compiler demands a toast for
     * every dismiss reason, and a new reason will not build until it is mapped.
     */
    fun dismissToastRes(reason: RecommendationDismissReason): Int = when (reason) {
        RecommendationDismissReason.ThisTime ->
            com.sysatra.feature.albums.R.string.albums_dismiss_once_toast
        RecommendationDismissReason.Profile ->
            com.sysatra.feature.albums.R.string.albums_dismiss_profile_toast
    }
}
