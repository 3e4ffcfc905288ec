package com.sysatra.feature.socialpublish.delivery

import com.sysatra.feature.socialpublish.domain.SocialPlatform

/**
 * Delivery caption framing that travels with the prepared assets. Douyin keeps the 短标题 and the
 * hashtags as separate fields; the other platforms get a single caption with hashtags in the body.
 */
data class SocialDeliverCaption(
    val shortTitle: String = "",
    val body: String,
    val hashtags: List<String> = emptyList(),
) {
    /**
     * Single-caption view: "shortTitle\n\nbody", or whichever part is non-empty.
     */
    val fullText: String
        get() =
            when {
                // The check is on raw emptiness, so a whitespace-only title still gets the
                // blank-line separator.
                shortTitle.isEmpty() -> body
                body.isEmpty() -> shortTitle
                else -> "$shortTitle\n\n$body"
            }

    /** Douyin Share SDK desc: body + hashtags (title goes separately). */
    val douyinSdkShareBody: String
        get() = joinBodyAndHashtags(body, hashtags)

    /**
     * Clipboard text for a given platform:
     * Douyin → body and hashtags without the 短标题; others → body only.
     */
    fun defaultPasteboardText(platform: SocialPlatform): String =
        when (platform) {
            // These when expressions must be exhaustive, so a new SocialPlatform entry needs a
            // branch in each.
            SocialPlatform.DOUYIN -> joinBodyAndHashtags(body, hashtags)
            SocialPlatform.XIAOHONGSHU,
            SocialPlatform.WECHAT_MOMENTS,
            SocialPlatform.DIANPING,
            SocialPlatform.INSTAGRAM,
            -> body
        }

    /** Full clipboard text including the title (and, for Douyin, the hashtags). */
    fun fullPasteboardText(platform: SocialPlatform): String =
        when (platform) {
            // Empty parts are skipped, so no doubled blank lines appear. Unlike
            // joinBodyAndHashtags, the parts are not trimmed here.
            SocialPlatform.DOUYIN ->
                buildList {
                    if (shortTitle.isNotEmpty()) add(shortTitle)
                    if (body.isNotEmpty()) add(body)
                    if (hashtags.isNotEmpty()) add(hashtags.joinToString(" "))
                }.joinToString("\n\n")
            SocialPlatform.XIAOHONGSHU,
            SocialPlatform.WECHAT_MOMENTS,
            SocialPlatform.DIANPING,
            SocialPlatform.INSTAGRAM,
            -> fullText
        }

    val hasPasteableTitle: Boolean
        get() = shortTitle.isNotEmpty()

    companion object {
        /**
         * Trimmed body and the trimmed, non-empty hashtags joined by space, with a blank line
         * between.
         */
        fun joinBodyAndHashtags(body: String, hashtags: List<String>): String {
            val trimmedBody = body.trim()
            val tags =
                hashtags
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            if (tags.isEmpty()) return trimmedBody
            val tagLine = tags.joinToString(" ")
            return if (trimmedBody.isEmpty()) tagLine else "$trimmedBody\n\n$tagLine"
        }

        /**
         * Build the caption for a platform from the generated title, body and hashtags.
         */
        fun make(
            platform: SocialPlatform,
            title: String,
            body: String,
            hashtags: List<String>,
        ): SocialDeliverCaption {
            // Blank entries are dropped after trimming so they add no stray spaces to the tag
            // line.
            val tags =
                hashtags
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            // Only Douyin keeps hashtags as a separate list. Other platforms fold them into body
            // and leave hashtags empty, so hashtag-based output sees none for them.
            return if (platform == SocialPlatform.DOUYIN) {
                SocialDeliverCaption(
                    shortTitle = title.trim(),
                    body = body.trim(),
                    hashtags = tags,
                )
            } else {
                // Example: body " Hi " with hashtags ["#a", " ", "#b "] gives "Hi\n\n#a #b". A
                // blank body gives just "#a #b".
                val merged =
                    buildString {
                        val b = body.trim()
                        append(b)
                        if (tags.isNotEmpty()) {
                            val tagLine = tags.joinToString(" ")
                            if (b.isNotEmpty()) append("\n\n")
                            append(tagLine)
                        }
                    }
                SocialDeliverCaption(
                    shortTitle = title.trim(),
                    body = merged,
                )
            }
        }
    }
}
