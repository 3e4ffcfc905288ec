package com.sysatra.feature.socialpublish.ui

/** Caption pickers — list density, previews, and carousel heights. */
object SocialCaptionPickerSpec {
    /**
     * Heights are plain Int dp values; convert with .dp where used.
     */
    const val CAROUSEL_COLLAPSED_HEIGHT_DP = 240
    const val CAROUSEL_EXPANDED_HEIGHT_DP = 380

    const val BODY_PREVIEW_MAX_CHARS = 120
    const val XHS_TITLE_PREVIEW_MAX_CHARS = 24

    const val LIST_BODY_LINE_LIMIT = 3
}
