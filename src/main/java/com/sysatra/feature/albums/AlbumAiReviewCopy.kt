/*
 * Gives the AI review sheet fixed Android string resource ids and a grid column count, which
 * callers resolve through resources.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

/**
 * Strings for the AI review sheet, including the multi-select transfer UI.
 */
object AlbumAiReviewCopy {
    const val GRID_COLUMNS = 3

    @StringRes fun navTitleRes(): Int = R.string.albums_ai_review_title
    @StringRes fun subtitleSuffixRes(): Int = R.string.albums_ai_review_title
    @StringRes fun appendSubtitleRes(): Int = R.string.albums_ai_review_subtitle
    @StringRes fun selectedCountRes(): Int = R.string.albums_selected_count
    @StringRes fun joinButtonRes(): Int = R.string.albums_join_album_count
    @StringRes fun savingRes(): Int = R.string.albums_joining
    @StringRes fun joinFailedRes(): Int = R.string.albums_join_failed
    @StringRes fun closeRes(): Int = R.string.albums_close
}
