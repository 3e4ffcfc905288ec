/*
 * Limits, labels and string resources for the post highlight field, plus building its prompt line.
 */
package com.sysatra.feature.socialpublish.domain

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

object PostHighlightSpec {
    const val MAX_CHARS = 100
    const val LABEL = "本次亮点"
    const val PLACEHOLDER = "例如：今日新出炉的抹茶款"
    const val EDITOR_HEIGHT_DP = 88

    @StringRes
    fun labelRes(): Int = R.string.social_draft_highlight_label

    @StringRes
    fun placeholderRes(): Int = R.string.social_draft_highlight_placeholder

    fun promptLine(text: String?): String? {
        // Truncates to 100 chars before trimming, so leading spaces use up the limit.
        val normalized = text.orEmpty().take(MAX_CHARS).trim()
        // Null, empty or all-blank text yields no prompt line.
        if (normalized.isEmpty()) return null
        return "本次亮点：$normalized"
    }
}
