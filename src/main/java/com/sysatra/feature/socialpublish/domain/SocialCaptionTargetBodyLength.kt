/*
 * Defines the fixed set of caption body-length targets, with the lists each platform offers,
 * recommended defaults per caption archetype, snapping of arbitrary counts to an offered length,
 * and a fallback that excludes long lengths. options is the hub: nearest, migrated and
 * shortFormFallback search only the four entries it returns for the platform. recommended and the
 * two private defaults map platform and archetype straight to constants without consulting
 * options, so a result can lie outside the platform's list, as CHARS_30 does.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R
import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
enum class SocialCaptionTargetBodyLength(val chars: Int) {
    CHARS_20(20),
    CHARS_30(30),
    CHARS_40(40),
    CHARS_50(50),
    CHARS_60(60),
    CHARS_100(100),
    CHARS_120(120),
    CHARS_200(200),
    CHARS_250(250),
    CHARS_500(500),
    CHARS_600(600),
    CHARS_1000(1000),
    CHARS_1600(1600),
    ;

    /**
     * Builds the label from chars with a fixed suffix regardless of locale; the overload taking
     * Resources formats it through a string resource instead.
     */
    val displayLabel: String
        get() = "$chars 字"

    /** 超长字数档（≥500）；短平快候选不得命中本档 */
    val requiresCaptionEnhancement: Boolean
        get() = chars >= 500

    fun displayLabel(res: Resources): String =
        res.getString(R.string.social_caption_body_length, chars)

    companion object {
        // CHARS_250 appears in the option lists of DOUYIN and XIAOHONGSHU only.
        val DEFAULT: SocialCaptionTargetBodyLength = CHARS_250

        fun options(platform: SocialPlatform): List<SocialCaptionTargetBodyLength> =
            when (platform) {
                SocialPlatform.DOUYIN -> listOf(CHARS_50, CHARS_100, CHARS_250, CHARS_500)
                SocialPlatform.XIAOHONGSHU -> listOf(CHARS_250, CHARS_600, CHARS_1000, CHARS_1600)
                SocialPlatform.WECHAT_MOMENTS,
                SocialPlatform.DIANPING,
                -> listOf(CHARS_20, CHARS_40, CHARS_60, CHARS_120)
                SocialPlatform.INSTAGRAM -> listOf(CHARS_60, CHARS_100, CHARS_120, CHARS_200)
            }

        // An exact match wins first; otherwise the smallest absolute distance wins, with ties
        // going to the earlier, shorter entry because minByOrNull keeps the first minimum.
        // Example: DOUYIN with 175 gives distances 125, 75, 75 and 325, so CHARS_100 is chosen.
        // The list.first() step is reached only for an empty list, which no current platform has.
        fun nearest(platform: SocialPlatform, chars: Int): SocialCaptionTargetBodyLength {
            val list = options(platform)
            return list.firstOrNull { it.chars == chars }
                ?: list.minByOrNull { kotlin.math.abs(it.chars - chars) }
                ?: list.first()
        }

        /** 旧草稿字数映射 */
        fun migrated(chars: Int, platform: SocialPlatform): SocialCaptionTargetBodyLength =
            options(platform).firstOrNull { it.chars == chars }
                ?: when (chars) {
                    // All three branches pass chars unchanged to nearest; for example 800 on
                    // XIAOHONGSHU is 200 from both CHARS_600 and CHARS_1000 and resolves to
                    // CHARS_600, the earlier entry.
                    100 -> nearest(platform, 100)
                    800 -> nearest(platform, 800)
                    else -> nearest(platform, chars)
                }

        /** 按平台与文案类型推荐的默认目标字数 */
        fun recommended(
            platform: SocialPlatform,
            archetype: SocialCaptionArchetype,
        ): SocialCaptionTargetBodyLength =
            when (archetype) {
                // NATURAL_POST depends only on platform; every other archetype except
                // XHS_REPLY_SHORT goes through shortFormDefault or mediumFormDefault, with
                // XIAOHONGSHU overridden in some groups.
                SocialCaptionArchetype.NATURAL_POST ->
                    when (platform) {
                        SocialPlatform.DOUYIN -> CHARS_100
                        SocialPlatform.XIAOHONGSHU -> CHARS_600
                        SocialPlatform.INSTAGRAM -> CHARS_100
                        SocialPlatform.WECHAT_MOMENTS,
                        SocialPlatform.DIANPING,
                        -> CHARS_40
                    }
                // 小红书与 AUTHENTIC_REVIEW 对齐 250 字；抖音维持 50 字
                SocialCaptionArchetype.EXPERIENCE_SHARE -> shortFormDefault(platform)
                SocialCaptionArchetype.MOOD_ESSAY,
                SocialCaptionArchetype.ATTITUDE_LINE,
                -> {
                    // shortFormDefault also yields CHARS_250 for XIAOHONGSHU, so both branches
                    // agree there.
                    if (platform == SocialPlatform.XIAOHONGSHU) CHARS_250
                    else shortFormDefault(platform)
                }
                SocialCaptionArchetype.AUTHENTIC_REVIEW -> shortFormDefault(platform)
                // NOTICE is the one archetype where XIAOHONGSHU gets 250 rather than its medium
                // default of 600.
                SocialCaptionArchetype.NOTICE ->
                    if (platform == SocialPlatform.XIAOHONGSHU) CHARS_250
                    else mediumFormDefault(platform)
                SocialCaptionArchetype.BLESSING_CARD -> shortFormDefault(platform)
                SocialCaptionArchetype.GUIDE_LIST,
                SocialCaptionArchetype.GRASS_NOTE,
                SocialCaptionArchetype.KNOWLEDGE_TUTORIAL,
                ->
                    if (platform == SocialPlatform.XIAOHONGSHU) CHARS_600
                    else mediumFormDefault(platform)
                // CHARS_30 is returned for every platform; passed to shortFormFallback it becomes
                // a listed entry, e.g. CHARS_20 on WECHAT_MOMENTS, where 20 and 40 tie at distance
                // 10.
                SocialCaptionArchetype.XHS_REPLY_SHORT -> CHARS_30
            }

        // Each result is in that platform's options list and is its smallest entry everywhere
        // except INSTAGRAM, where CHARS_100 is the second.
        private fun shortFormDefault(platform: SocialPlatform): SocialCaptionTargetBodyLength =
            when (platform) {
                SocialPlatform.WECHAT_MOMENTS -> CHARS_20
                SocialPlatform.DOUYIN -> CHARS_50
                SocialPlatform.XIAOHONGSHU -> CHARS_250
                SocialPlatform.INSTAGRAM -> CHARS_100
                SocialPlatform.DIANPING -> CHARS_20
            }

        // Each result is in the platform's options list; only XIAOHONGSHU's CHARS_600 reaches 500
        // and so requires caption enhancement.
        private fun mediumFormDefault(platform: SocialPlatform): SocialCaptionTargetBodyLength =
            when (platform) {
                SocialPlatform.WECHAT_MOMENTS -> CHARS_120
                SocialPlatform.DOUYIN -> CHARS_250
                SocialPlatform.XIAOHONGSHU -> CHARS_600
                SocialPlatform.INSTAGRAM -> CHARS_200
                SocialPlatform.DIANPING -> CHARS_120
            }

        /** 同平台不需增强的档位中最接近 preferred 的一档 */
        fun shortFormFallback(
            platform: SocialPlatform,
            preferred: SocialCaptionTargetBodyLength,
        ): SocialCaptionTargetBodyLength {
            // Keeps entries under 500: DOUYIN keeps three, XIAOHONGSHU only CHARS_250, and every
            // other platform all four.
            val short = options(platform).filter { !it.requiresCaptionEnhancement }
            if (preferred in short) return preferred
            // Example: XIAOHONGSHU with preferred CHARS_1000 leaves only CHARS_250, which is
            // returned; shortFormDefault applies only when the filtered list is empty, which no
            // current platform produces.
            return short.minByOrNull { abs(it.chars - preferred.chars) }
                ?: shortFormDefault(platform)
        }
    }
}
