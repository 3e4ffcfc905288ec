/*
 * Builds a one-line summary of a generation pack from localized strings joined by a middle-dot
 * separator.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R

object CaptionV2BatchSummary {
    private const val SUMMARY_SEPARATOR = " · "

    /**
     * 产物摘要行：正文长度、原型，以及开启增强时的增强标记。
     */
    fun format(res: Resources, pack: CaptionV2GenerationPack): String {
        val parts = ArrayList<String>()
        // The body-length text is formatted first and then placed inside the about template as the
        // first part.
        parts.add(
            res.getString(
                R.string.social_caption_batch_summary_about,
                res.getString(
                    R.string.social_caption_body_length,
                    pack.optionsSnapshot.targetBodyLength.chars,
                ),
            ),
        )
        parts.add(res.getString(PublishContextCopy.archetypeRes(pack.effectiveArchetype)))
        // This third part is optional; without enhancement the summary has exactly two parts, the
        // length text and the archetype.
        if (pack.optionsSnapshot.captionEnhancement) {
            parts.add(res.getString(R.string.caption_publish_history_enhanced))
        }
        return parts.joinToString(SUMMARY_SEPARATOR)
    }
}
