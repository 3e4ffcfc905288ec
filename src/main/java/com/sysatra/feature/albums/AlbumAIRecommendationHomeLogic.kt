package com.sysatra.feature.albums

/**
 * Home strip list updates after dismiss and undo.
 * Undo puts the restored card back at the front unless it is already shown.
 */
object AlbumAIRecommendationHomeLogic {
    /**
     * Matches by stableKey rather than equality, so every entry sharing the dismissed key is
     * removed.
     */
    fun recommendationsAfterDismiss(
        visible: List<AIAlbumRecommendation>,
        dismissed: AIAlbumRecommendation,
    ): List<AIAlbumRecommendation> =
        visible.filterNot { it.stableKey == dismissed.stableKey }

    fun recommendationsAfterUndo(
        visible: List<AIAlbumRecommendation>,
        restored: AIAlbumRecommendation,
    ): List<AIAlbumRecommendation> {
        // If the card is already shown, the list is returned unchanged, so a repeated undo cannot
        // duplicate it.
        if (visible.any { it.stableKey == restored.stableKey }) return visible
        return listOf(restored) + visible
    }

    /**
     * The link appears only with two or more items. A count of 0 or 1 hides it.
     */
    fun showsViewCountLink(count: Int): Boolean = count > 1
}
