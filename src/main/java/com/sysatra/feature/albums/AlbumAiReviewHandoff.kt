package com.sysatra.feature.albums

/** Pure transitions for the “AI Smart Transfer / Pending review” button handoff. */
object AlbumAiReviewHandoff {

    /**
     * Button tapped from the Pending review banner.
     * Until [recordsReady], the hub sheet keeps its visibility and the review sheet stays closed;
     * once ready, the hub sheet closes and the review sheet opens.
     */
    fun openReview(hubVisible: Boolean, recordsReady: Boolean): AlbumAiReviewOpenResult =
        if (!recordsReady) {
            // A tap before records are ready leaves the hub sheet as it was, so the user is not
            // left with no sheet.
            AlbumAiReviewOpenResult(
                showAiRuleSheet = hubVisible,
                showAiReviewSheet = false,
            )
        } else {
            // At most one sheet is ever shown; the hub closes as the review opens.
            AlbumAiReviewOpenResult(
                showAiRuleSheet = false,
                showAiReviewSheet = true,
            )
        }

    /** Single source for banner + button visibility. */
    fun showsReviewPendingButton(pendingCount: Int, canEnrollPhotos: Boolean): Boolean =
        pendingCount > 0 && canEnrollPhotos
}
