/*
 * Maps each piece of the publish hub's text to an Android string resource. Most functions return a
 * resource id for the caller to resolve. The ones taking Resources format the string themselves
 * with an argument.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R

object SocialPublishHubCopy {
    fun titleRes(): Int = R.string.social_hub_title

    fun introRes(): Int = R.string.social_hub_intro

    fun todaySectionRes(): Int = R.string.social_hub_today_section

    fun recentSectionRes(): Int = R.string.social_hub_recent_section

    fun loadingRes(): Int = R.string.social_hub_loading

    /**
     * The name is substituted into the social_hub_active_persona format string, so the resource
     * must declare one placeholder for it.
     */
    fun activePersona(res: Resources, name: String): String = res.getString(R.string.social_hub_active_persona, name)

    fun todayEmptyRes(): Int = R.string.social_hub_today_empty

    /**
     * days fills the footnote's placeholder; the caller decides which window length is shown.
     */
    fun fallbackFootnote(res: Resources, days: Int): String = res.getString(R.string.social_hub_fallback_footnote, days)

    fun emptyHintRes(): Int = R.string.social_hub_empty_hint

    fun emptyColdStartActionRes(): Int = R.string.social_hub_empty_cold_start_action

    fun styleSectionRes(): Int = R.string.social_hub_style_section

    fun publishContextSettingsRes(): Int = R.string.social_hub_publish_context_settings

    fun personasRes(): Int = R.string.social_hub_personas

    fun publishHistoryRes(): Int = R.string.social_hub_publish_history

    fun generateDraftRes(): Int = R.string.social_hub_generate_draft

    fun implicitLearningFootnoteRes(): Int = R.string.social_hub_implicit_learning_footnote

    fun privacyFootnoteRes(): Int = R.string.social_hub_privacy_footnote

    fun backRes(): Int = R.string.social_hub_back

    /**
     * count is passed twice: once to choose the locale's plural form and once as the format
     * argument, so 1 and 3 can select different wording while both print the number.
     */
    fun imageCount(res: Resources, count: Int): String =
        res.getQuantityString(R.plurals.social_hub_image_count, count, count)
}
