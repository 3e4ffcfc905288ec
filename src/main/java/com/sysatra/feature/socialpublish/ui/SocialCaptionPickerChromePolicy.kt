package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/** Owns mobile UI chrome policy for the AI generation flow. */
object SocialCaptionPickerChromePolicy {

    /** Whether the "writing example" block is shown; it is hidden. */
    const val SHOWS_DRAFT_HANDWRITING_HINT: Boolean = false

    /** Configure until any batches or candidates exist, then pick. */
    fun phase(hasV2Batches: Boolean, hasLegacyCandidates: Boolean): Phase =
        if (!hasV2Batches && !hasLegacyCandidates) Phase.CONFIGURE else Phase.PICK

    @StringRes
    fun navigationTitleRes(phase: Phase): Int = when (phase) {
        Phase.CONFIGURE -> R.string.social_caption_picker_title_generate
        Phase.PICK -> R.string.social_caption_picker_title
    }

    /**
     * The generate button is prominent only in CONFIGURE, before any batches or candidates exist.
     */
    fun generateButtonIsProminent(phase: Phase): Boolean = phase == Phase.CONFIGURE

    /**
     * PICK applies as soon as either V2 batches or legacy candidates exist, even when only one
     * kind does.
     */
    enum class Phase {
        CONFIGURE,
        PICK,
    }
}
