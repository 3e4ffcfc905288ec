/*
 * Gathers the string resource ids for the shared-contribution banner and the per-photo review
 * screen in one place, so callers ask here instead of naming R entries directly.
 */
package com.sysatra.feature.albums

object SharedContributionCopy {
    /**
     * Each getter returns an Android resource id, not text, so callers still have to resolve it
     * through Resources.
     */
    fun bannerTitleRes(): Int = R.string.albums_contribution_banner

    fun confirmAllRes(): Int = R.string.albums_confirm_all

    fun reviewEachRes(): Int = R.string.albums_review_each

    fun contributorFallbackRes(): Int = R.string.albums_friends

    fun reviewNavTitleRes(): Int = R.string.albums_contribution_review_title

    fun reviewCloseRes(): Int = R.string.albums_close

    fun reviewProgressRes(): Int = R.string.albums_review_progress

    fun reviewRemoveRes(): Int = R.string.albums_remove

    fun reviewNextRes(): Int = R.string.albums_review_next

    fun reviewFinishRes(): Int = R.string.albums_done

    fun reviewAllDoneRes(): Int = R.string.albums_review_all_done

    fun reviewFailedRes(): Int = R.string.albums_review_failed

    fun newPhotoBadgeRes(): Int = R.string.albums_new_badge
}
