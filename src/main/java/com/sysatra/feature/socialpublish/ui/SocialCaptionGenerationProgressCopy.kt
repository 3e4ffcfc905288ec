package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/**
 * String resources for the caption generation progress UI. Stage titles live in
 * [SocialCaptionGenerationStage.titleRes].
 */
internal object SocialCaptionGenerationProgressCopy {
    @StringRes
    fun hintRes(): Int = R.string.social_caption_progress_hint

    /**
     * Nothing here picks between this and hintRes(); the caller decides which hint is shown.
     */
    @StringRes
    fun enhancedHintRes(): Int = R.string.social_caption_progress_enhanced_hint
}
