/*
 * Supplies the text for the style-learning screen. Fixed labels are returned as string resource
 * IDs for callers to resolve. Lines that carry a count, platform name or tone are formatted here
 * through the given Resources.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/** 风格学习文案。 */
object SocialStyleLearningCopy {
    @StringRes
    fun emptyBodyWithoutImportRes(): Int = R.string.social_style_empty_body

    @StringRes
    fun emptyBodyWithImportRes(): Int = R.string.social_style_empty_body_with_import

    @StringRes
    fun importActionRes(): Int = R.string.social_style_card_import_action

    @StringRes
    fun heroTitleRes(): Int = R.string.social_style_hero_title

    @StringRes
    fun compactTitleRes(): Int = R.string.social_style_compact_title

    @StringRes
    fun rebuildButtonRes(): Int = R.string.social_style_rebuild_button

    /**
     * The count is a format argument to a plain string rather than a plural resource, so one and
     * many share the same wording.
     */
    fun totalLearned(res: Resources, count: Int): String =
        res.getString(R.string.social_style_total_learned, count)

    fun platformLine(res: Resources, platformName: String, count: Int): String =
        res.getString(R.string.social_style_platform_line, platformName, count)

    fun toneLine(res: Resources, tone: String): String =
        res.getString(R.string.social_style_tone_line, tone)

    /**
     * Formats the remaining count in the same way as the learned total.
     */
    fun needMore(res: Resources, remaining: Int): String =
        res.getString(R.string.social_style_card_need_more, remaining)
}
