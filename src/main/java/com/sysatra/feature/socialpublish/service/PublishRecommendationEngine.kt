/*
 * Turns a group of photo refs into a publish recommendation. groupFeatures first reduces the
 * group's asset records to counts and ratios, and recommend then maps those features plus the
 * group's suggestion to a scenario, primary and alternate platforms, a grid mode and an image
 * count. Callers should build the features from the same member refs as the suggestion. The object
 * holds no state, so both calls are plain functions of their inputs.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.MomentsGridMode
import com.sysatra.feature.socialpublish.domain.PublishRecommendation
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialPublishGroupFeatures
import com.sysatra.feature.socialpublish.domain.SocialPublishScenario

/** 社交发布推荐引擎：场景分类 → 模式推荐。 */
object PublishRecommendationEngine {

    /**
     * Cut-offs shared by the rules in recommend; changing one can shift which branch a group falls
     * into, because branches are tried in order.
     */
    private object Threshold {
        const val FOOD_SPOT_MIN_TAGGED = 2
        const val TRIP_RECAP_MIN_CANDIDATES = 7
        const val PORTRAIT_BIAS_RATIO = 0.55
        const val GATHERING_MIN_FACES = 3
        const val MOMENTS_NINE_MIN_CANDIDATES = 7
        const val MOMENTS_QUAD_MIN_CANDIDATES = 4
        const val PREVIEW_THUMB_CAP = 4
    }

    /**
     * The when-branches are checked top to bottom and the first match wins. Food therefore beats
     * people, people beats large gatherings, and those beat trip size. A group that matches no
     * rule falls through to a daily post.
     */
    fun recommend(
        suggestion: AutoSuggestEngine.Suggestion,
        features: SocialPublishGroupFeatures,
    ): PublishRecommendation {
        val n = features.candidateCount
        // Only the first four refs are used as preview thumbnails, while memberRefs keeps the full
        // list.
        val previewRefs = suggestion.memberRefs.take(Threshold.PREVIEW_THUMB_CAP)
        val aesthetic = suggestion.groupAesthetic
        // For example, 6 portrait shots out of 10 refs gives 0.6, which is at least 0.55, so
        // portraitBias is true.
        val portraitBias = features.portraitRatio >= Threshold.PORTRAIT_BIAS_RATIO

        return when {
            // This branch matches on two food-tagged assets, or on one when the group leans
            // portrait. The image count is at most 6: with n = 3 it is 3.
            features.foodTaggedCount >= Threshold.FOOD_SPOT_MIN_TAGGED || portraitBias && features.foodTaggedCount >= 1 ->
                PublishRecommendation(
                    groupId = suggestion.groupId,
                    memberRefs = suggestion.memberRefs,
                    previewThumbRefs = previewRefs,
                    scenario = SocialPublishScenario.FOOD_PLACE,
                    primaryPlatform = SocialPlatform.XIAOHONGSHU,
                    alternatePlatform = SocialPlatform.WECHAT_MOMENTS,
                    suggestedImageCount = minOf(6, n),
                    groupAesthetic = aesthetic,
                )

            (features.peopleTaggedCount >= 2 || features.maxFaceCount >= 2) && features.maxFaceCount < Threshold.GATHERING_MIN_FACES -> {
                // This branch is reached with at most two faces per photo but at least some people
                // signal. Four or more candidates use a quad grid; fewer use a single image.
                val mode = if (n >= Threshold.MOMENTS_QUAD_MIN_CANDIDATES) MomentsGridMode.QUAD else MomentsGridMode.SINGLE
                PublishRecommendation(
                    groupId = suggestion.groupId,
                    memberRefs = suggestion.memberRefs,
                    previewThumbRefs = previewRefs,
                    scenario = SocialPublishScenario.PARENTING,
                    primaryPlatform = SocialPlatform.WECHAT_MOMENTS,
                    alternatePlatform = SocialPlatform.XIAOHONGSHU,
                    suggestedImageCount = mode.imageCount,
                    momentsGridMode = mode,
                    groupAesthetic = aesthetic,
                )
            }
            // With three or more faces in any photo, groups of 7 or more candidates get a
            // nine-grid and smaller groups a quad.
            features.maxFaceCount >= Threshold.GATHERING_MIN_FACES -> {
                val mode = if (n >= Threshold.MOMENTS_NINE_MIN_CANDIDATES) MomentsGridMode.NINE else MomentsGridMode.QUAD
                PublishRecommendation(
                    groupId = suggestion.groupId,
                    memberRefs = suggestion.memberRefs,
                    previewThumbRefs = previewRefs,
                    scenario = SocialPublishScenario.MILESTONE,
                    primaryPlatform = SocialPlatform.WECHAT_MOMENTS,
                    suggestedImageCount = mode.imageCount,
                    momentsGridMode = mode,
                    groupAesthetic = aesthetic,
                )
            }
            // Reaching this point means fewer than two people-tagged assets and no photo with two
            // or more faces. With portrait bias, minOf(9, minOf(n, 18)) reduces to min(9, n)
            // because n is at least 7 here: n = 7 gives 7 and n = 12 gives 9, with no grid mode.
            n >= Threshold.TRIP_RECAP_MIN_CANDIDATES -> {
                val useXhs = portraitBias
                PublishRecommendation(
                    groupId = suggestion.groupId,
                    memberRefs = suggestion.memberRefs,
                    previewThumbRefs = previewRefs,
                    scenario = SocialPublishScenario.TRAVEL,
                    primaryPlatform = if (useXhs) SocialPlatform.XIAOHONGSHU else SocialPlatform.WECHAT_MOMENTS,
                    alternatePlatform = if (useXhs) SocialPlatform.WECHAT_MOMENTS else SocialPlatform.XIAOHONGSHU,
                    suggestedImageCount = if (useXhs) minOf(9, minOf(n, 18)) else MomentsGridMode.NINE.imageCount,
                    momentsGridMode = if (useXhs) null else MomentsGridMode.NINE,
                    groupAesthetic = aesthetic,
                )
            }
            // Small sets of up to three candidates whose aesthetic score reaches 0.63 are posted
            // as a single image, with no alternate platform.
            n <= 3 && aesthetic >= 0.63 -> PublishRecommendation(
                groupId = suggestion.groupId,
                memberRefs = suggestion.memberRefs,
                previewThumbRefs = previewRefs,
                scenario = SocialPublishScenario.DAILY,
                primaryPlatform = SocialPlatform.WECHAT_MOMENTS,
                suggestedImageCount = MomentsGridMode.SINGLE.imageCount,
                momentsGridMode = MomentsGridMode.SINGLE,
                groupAesthetic = aesthetic,
            )
            else -> {
                // The fallback covers n of 4 to 6, which gets a quad grid, and n of 3 or less with
                // a lower aesthetic score, which gets a single image.
                val mode = if (n >= Threshold.MOMENTS_QUAD_MIN_CANDIDATES) MomentsGridMode.QUAD else MomentsGridMode.SINGLE
                PublishRecommendation(
                    groupId = suggestion.groupId,
                    memberRefs = suggestion.memberRefs,
                    previewThumbRefs = previewRefs,
                    scenario = SocialPublishScenario.DAILY,
                    primaryPlatform = SocialPlatform.WECHAT_MOMENTS,
                    alternatePlatform = SocialPlatform.XIAOHONGSHU,
                    suggestedImageCount = mode.imageCount,
                    momentsGridMode = mode,
                    groupAesthetic = aesthetic,
                )
            }
        }
    }

    /**
     * Refs with no matching record are skipped in the counts but still count toward total and
     * candidateCount. With 4 refs, 1 missing and 2 portrait, the ratio is 2 / 4 = 0.5. Negative
     * face counts are clamped to 0 before taking the maximum.
     */
    fun groupFeatures(
        memberRefs: List<String>,
        recordById: Map<String, LocalAssetEntity>,
    ): SocialPublishGroupFeatures {
        var portraitCount = 0
        var foodTagged = 0
        var peopleTagged = 0
        var maxFaceCount = 0

        for (ref in memberRefs) {
            val record = recordById[ref] ?: continue
            // Square images count as not portrait.
            if (record.height > record.width) portraitCount++
            if (isFoodTagged(record)) foodTagged++
            if (isPeopleTagged(record)) peopleTagged++
            maxFaceCount = maxOf(maxFaceCount, record.faceCount.coerceAtLeast(0))
        }

        // Clamping the divisor to 1 keeps an empty list from dividing by zero; it yields a ratio
        // of 0.0.
        val total = memberRefs.size.coerceAtLeast(1)
        return SocialPublishGroupFeatures(
            portraitRatio = portraitCount.toDouble() / total,
            foodTaggedCount = foodTagged,
            peopleTaggedCount = peopleTagged,
            maxFaceCount = maxFaceCount,
            candidateCount = memberRefs.size,
        )
    }

    /**
     * Matches case-insensitively as a substring. A null kind becomes empty and is never food.
     */
    private fun isFoodTagged(record: LocalAssetEntity): Boolean {
        val kind = record.contentKindRaw?.lowercase().orEmpty()
        return kind.contains("food")
    }

    /**
     * Any detected face also counts, so a single photo with one face is people-tagged even without
     * a matching kind string.
     */
    private fun isPeopleTagged(record: LocalAssetEntity): Boolean {
        val kind = record.contentKindRaw?.lowercase().orEmpty()
        return kind.contains("people") || kind.contains("baby") || kind.contains("party") || record.faceCount > 0
    }
}
