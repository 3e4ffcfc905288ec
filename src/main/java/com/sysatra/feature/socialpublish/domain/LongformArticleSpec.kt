/*
 * Holds the longform writing limits, presets, templates and credit units; bundle pricing and label
 * lookups are handed to LongformJobBillingSpec and LongformArticleCopy.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources

/**
 * 长文叙事写作的配置。
 */
object LongformArticleSpec {
    const val IMAGE_SOURCE_PHONE_LIBRARY = "phone_library"

    const val COMPOSE_HOST = "https://compose.example"

    const val UPLOAD_REQUEST_TIMEOUT_SECONDS = 120L

    const val MIN_TARGET_TEXT_LENGTH = 500

    const val MAX_TARGET_TEXT_LENGTH = 5_000

    const val DEFAULT_TARGET_TEXT_LENGTH = 1_500

    /**
     * This is the very list the billing spec holds, so the lengths offered and the billed presets
     * cannot differ.
     */
    val TARGET_LENGTH_PRESETS: List<Int> = LongformJobBillingSpec.TARGET_LENGTH_PRESETS

    const val MAX_IMAGES = 36

    /** Tier-1 upper bound: up to 12 images. */
    const val BUNDLE_TIER1_MAX_PHOTOS = 12

    /** Tier-2 upper bound: up to 24 images. */
    const val BUNDLE_TIER2_MAX_PHOTOS = 24

    const val VARIANTS_PER_GENERATION = 3

    const val REGENERATE_CREDITS = 1

    const val IMAGES_PER_CREDIT_UNIT = 5

    const val CHARACTERS_PER_CREDIT_UNIT = 1_000

    const val CHARACTERS_PER_PHOTO_UNIT = 250

    const val DEFAULT_TARGET_PRESET = "douban"

    /**
     * The entry presets are a subset of the fork presets, which also allow xiaohongshu.
     */
    val ENTRY_TARGET_PRESETS: List<String> = listOf("douban", "flyertalk", "reddit")

    /** Fork 改写可选的目标预设（不含 generic）。 */
    val FORK_TARGET_PRESETS: List<String> = listOf("douban", "flyertalk", "reddit", "xiaohongshu")

    /** 展示文案见 [LongformArticleCopy.collabTemplateValueRes]。 */
    val COLLAB_TEMPLATES: List<String> = listOf("wedding", "party", "generic")

    const val DEFAULT_COLLAB_TEMPLATE = "generic"

    fun bundleCredits(photoCount: Int): Int? {
        // Counts outside 1..MAX_IMAGES return null here, so 0 or 37 photos never reach the billing
        // spec.
        if (photoCount < 1 || photoCount > MAX_IMAGES) return null
        return LongformJobBillingSpec.bundleCredits(photoCount)
    }

    fun presetLabelRes(preset: String): Int? = LongformArticleCopy.presetValueRes(preset)

    /**
     * Unlike presetLabelRes, which may return null, this returns a non-null String.
     */
    fun presetLabel(res: Resources, preset: String): String =
        LongformArticleCopy.presetLabel(res, preset)

    fun collabTemplateLabelRes(template: String): Int =
        LongformArticleCopy.collabTemplateValueRes(template)
}
