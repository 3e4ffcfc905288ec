/*
 * Pairs each photo-editing label with a function that returns its Android string resource id and a
 * constant that holds fallback text for the same label. The id only names a resource, so callers
 * must resolve it themselves, while the constant is usable as is.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/** String-id lookups and fallback copy for the photo editing UI. */
internal object SocialDraftPhotoEditingCopy {
    @StringRes fun vlBadgeRecognizedRes(): Int = R.string.social_draft_vl_badge_recognized
    const val VL_BADGE_RECOGNIZED = "已识别"

    @StringRes fun vlBadgePendingRes(): Int = R.string.social_draft_vl_badge_pending
    const val VL_BADGE_PENDING = "AI"

    @StringRes fun vlBadgeAddRes(): Int = R.string.social_draft_vl_badge_add
    const val VL_BADGE_ADD = "+AI"

    @StringRes fun reorderHintRes(): Int = R.string.social_draft_reorder_hint
    const val REORDER_HINT = "长按拖动可调整顺序"

    @StringRes fun removeA11yRes(): Int = R.string.social_draft_preview_photo_remove_a11y
    const val REMOVE_A11Y = "移出草稿"

    @StringRes fun demoteA11yRes(): Int = R.string.social_draft_preview_photo_demote_a11y
    const val DEMOTE_A11Y = "移入草稿池"

    @StringRes fun addA11yRes(): Int = R.string.social_draft_photo_add_a11y
    const val ADD_A11Y = "添加照片"
    /**
     * ADD_TILE_LABEL has no resource-id function, so it is the only label here that exists only as
     * a constant.
     */
    const val ADD_TILE_LABEL = "+"
}
