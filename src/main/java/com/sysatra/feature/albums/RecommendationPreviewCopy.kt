/*
 * Maps each part of the recommendation preview to an Android string resource ID, and holds the
 * grid column and match-count constants. Video disclosure starts from a shared
 * ShareVideoDisclosurePolicy.Outcome: videoDisclosureRes picks the string and videoDisclosureCount
 * gives the count that goes with it. Both return null for None.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.ShareVideoDisclosurePolicy

/** Recommendation-preview copy contract. */
object RecommendationPreviewCopy {
    fun emptyRes(): Int = R.string.albums_reco_preview_empty
    fun closeRes(): Int = R.string.albums_reco_preview_close
    fun selectAllRes(): Int = R.string.albums_reco_preview_select_all
    fun deselectAllRes(): Int = R.string.albums_reco_preview_deselect_all
    fun createRes(): Int = R.string.albums_reco_preview_create
    fun selectedOfRes(): Int = R.string.albums_reco_preview_selected_of

    // Video disclosure.
    fun videoSyncedRes(): Int = R.string.albums_reco_preview_video_synced
    fun videoLocalOnlyRes(): Int = R.string.albums_reco_preview_video_local_only

    // Partial-readiness line.
    fun partialReadyRes(): Int = R.string.albums_reco_preview_partial_ready

    // Video disclosure decision through the shared ShareVideoDisclosurePolicy outcome.
    fun videoDisclosureRes(outcome: ShareVideoDisclosurePolicy.Outcome): Int? = when (outcome) {
        is ShareVideoDisclosurePolicy.Outcome.Synced -> videoSyncedRes()
        is ShareVideoDisclosurePolicy.Outcome.LocalOnly -> videoLocalOnlyRes()
        // None has no disclosure string, so the result is null.
        ShareVideoDisclosurePolicy.Outcome.None -> null
    }

    /**
     * Reads count from a Synced or LocalOnly outcome. Calling this with the same outcome as
     * videoDisclosureRes keeps the string and its count consistent.
     */
    fun videoDisclosureCount(outcome: ShareVideoDisclosurePolicy.Outcome): Int? = when (outcome) {
        is ShareVideoDisclosurePolicy.Outcome.Synced -> outcome.count
        is ShareVideoDisclosurePolicy.Outcome.LocalOnly -> outcome.count
        // As in videoDisclosureRes, None yields null.
        ShareVideoDisclosurePolicy.Outcome.None -> null
    }

    // Grid column count.
    const val GRID_COLUMNS: Int = 3

    // Grid hint, using the shared picker key.
    fun gridHintRes(): Int = R.string.albums_picker_grid_hint_tap_preview

    // Per-preview match target.
    const val MATCH_LIMIT: Int = 120

    fun previewA11yRes(): Int = R.string.albums_preview_photo_a11y
    fun thumbA11yRes(): Int = R.string.albums_reco_preview_thumb_a11y
    fun thumbMoreA11yRes(): Int = R.string.albums_reco_preview_thumb_more_a11y
}
