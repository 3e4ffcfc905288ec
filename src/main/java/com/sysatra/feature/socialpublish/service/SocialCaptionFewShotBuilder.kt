/*
 * Builds a platform's few-shot caption list: the library's fixed examples come first, then a
 * capped number of the user's own captions, trimmed and deduplicated.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.PublishContentFocus
import com.sysatra.feature.socialpublish.domain.SocialPlatform

internal object SocialCaptionFewShotBuilder {

    fun build(
        platform: SocialPlatform,
        contentFocus: PublishContentFocus,
        userCaptions: List<String>,
    ): List<String> {
        val exemplars = SocialCaptionExemplarLibrary.exemplars(platform, contentFocus)
        val output = exemplars.toMutableList()
        for (caption in userCaptions) {
            // The cap counts only user additions: with one exemplar and MAX_USER_FEW_SHOTS of 1,
            // the loop stops once the list holds 2 entries.
            if (output.size >= exemplars.size + Spec.MAX_USER_FEW_SHOTS) break
            val trimmed = caption.trim()
            // Captions under 16 characters after trimming are skipped, as are copies of an
            // exemplar or of a caption already added, so a later caption can still fill the slot.
            if (trimmed.length >= Spec.MIN_USER_CAPTION_CHARS && !output.contains(trimmed)) {
                output.add(trimmed)
            }
        }
        return output
    }

    private object Spec {
        const val MIN_USER_CAPTION_CHARS = 16
        const val MAX_USER_FEW_SHOTS = 1
    }
}
