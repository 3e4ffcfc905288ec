package com.sysatra.feature.socialpublish.domain

/**
 * Caption settings for Instagram.
 */
object InstagramCaptionPolicy {
    /** True only for the Instagram platform. */
    fun applies(platform: SocialPlatform): Boolean = platform == SocialPlatform.INSTAGRAM

    /** Maximum number of feed images. */
    val maxFeedImages: Int
        get() = 10

    /** The gloss is shown by default. */
    const val SHOWS_GLOSS_BY_DEFAULT = true

    /** Language code of the caption output. */
    const val OUTPUT_LANGUAGE_CODE = "en"

    /** Language code of the gloss. */
    const val GLOSS_LANGUAGE_CODE = "zh-Hans"

    /** The clipboard never includes the gloss. */
    const val PASTEBOARD_INCLUDES_GLOSS = false

    /** Persona examples are treated as tone only. */
    const val TREATS_PERSONA_EXAMPLES_AS_TONE_ONLY = true
}
