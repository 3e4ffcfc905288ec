package com.sysatra.feature.socialpublish.domain

/**
 * Holds only the lower bound; no upper selection limit is defined here.
 */
object SocialCaptionVLSelectionSpec {
    /** 参与 VL/文案的已选张数下限（至少 1 张）。 */
    const val MIN_SELECTED_COUNT = 1
}
