/*
 * Gathers the persona-settings text in one place: three literal constants, getters that return
 * string resource IDs, and three formatters that resolve format strings with arguments through a
 * Resources the caller supplies. Callers keep IDs for later lookup and call the formatters when a
 * string needs runtime values. The object holds no state, so call order does not matter.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/**
 * 风格人设设置文案资源。
 */
object StylePersonaSettingsCopy {
    /**
     * These are plain literals, not resources, so these three values stay the same in every
     * locale.
     */
    const val DEFAULT_TITLE = "默认发布"
    const val EMOJI_PLACEHOLDER = "Emoji"
    const val DEFAULT_BLANK_EMOJI = "✨"

    /**
     * Each getter only returns an ID. The text is resolved later, by whichever Resources or
     * Compose lookup the caller uses.
     */
    @StringRes fun titleRes(): Int = R.string.social_persona_title
    @StringRes fun introRes(): Int = R.string.social_persona_intro
    @StringRes fun emptyReassuranceRes(): Int = R.string.social_persona_empty_reassurance
    @StringRes fun introHintRes(): Int = R.string.social_persona_intro_hint
    @StringRes fun activeSectionRes(): Int = R.string.social_persona_active_section
    @StringRes fun editA11yRes(): Int = R.string.social_persona_edit_a11y
    @StringRes fun defaultTitleRes(): Int = R.string.social_persona_default_title
    @StringRes fun listFooterRes(): Int = R.string.social_persona_list_footer
    @StringRes fun listFooterWithSwipeRes(): Int = R.string.social_persona_list_footer_with_swipe
    @StringRes fun createFromTemplateRes(): Int = R.string.social_persona_template_create_fromTemplate
    @StringRes fun createCustomBlankRes(): Int = R.string.social_persona_template_create_customBlank
    @StringRes fun addActionRes(): Int = R.string.social_persona_add
    @StringRes fun namePlaceholderRes(): Int = R.string.social_persona_name_placeholder
    @StringRes fun emojiPlaceholderRes(): Int = R.string.social_persona_emoji_placeholder
    @StringRes fun saveRes(): Int = R.string.social_persona_save
    @StringRes fun deleteConfirmTitleRes(): Int = R.string.social_persona_delete_confirm_title
    @StringRes fun deleteConfirmRes(): Int = R.string.social_persona_delete_confirm
    @StringRes fun cancelRes(): Int = R.string.social_persona_cancel
    @StringRes fun backRes(): Int = R.string.social_persona_back
    @StringRes fun nudgeDismissRes(): Int = R.string.social_persona_nudge_dismiss
    @StringRes fun nudgeMarketingActionRes(): Int = R.string.social_persona_nudge_marketing_action
    @StringRes fun nudgeSelfieActionRes(): Int = R.string.social_persona_nudge_selfie_action
    @StringRes fun nudgeSelfieTitleRes(): Int = R.string.social_persona_nudge_selfie_title

    /**
     * getString with format arguments formats like String.format, so name replaces the resource's
     * placeholder.
     */
    fun deleteConfirmBody(res: android.content.res.Resources, name: String): String =
        res.getString(R.string.social_persona_delete_confirm_body, name)

    /**
     * Uses the same single-argument formatting, with tone as the value.
     */
    fun toneLine(res: android.content.res.Resources, tone: String): String =
        res.getString(R.string.social_persona_status_tone, tone)

    /**
     * currentTitle and suggestedTitle are passed in that order, filling the format string's first
     * and second arguments.
     */
    fun nudgeMarketingTitle(
        res: android.content.res.Resources,
        currentTitle: String,
        suggestedTitle: String,
    ): String =
        res.getString(
            R.string.social_persona_nudge_marketing_title,
            currentTitle,
            suggestedTitle,
        )
}
