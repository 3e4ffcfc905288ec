/*
 * Lists the draft preview channels with the raw string each is stored as, and converts them to and
 * from SocialPlatform. Each SocialPlatform maps to exactly one channel. LONGFORM has no platform,
 * so socialPlatform can be null, while from always returns a channel.
 */
package com.sysatra.feature.socialpublish.domain

/** Draft preview channels. LONGFORM never maps to [SocialPlatform]. */
enum class DraftPreviewChannel(val rawValue: String) {
    XIAOHONGSHU("xiaohongshu"),
    WECHAT_MOMENTS("wechatMoments"),
    DOUYIN("douyin"),
    DIANPING("dianping"),
    INSTAGRAM("instagram"),
    LONGFORM("longform"),
    ;

    /**
     * Callers must handle null here, because the LONGFORM channel has no SocialPlatform.
     */
    val socialPlatform: SocialPlatform?
        get() = when (this) {
            XIAOHONGSHU -> SocialPlatform.XIAOHONGSHU
            WECHAT_MOMENTS -> SocialPlatform.WECHAT_MOMENTS
            DOUYIN -> SocialPlatform.DOUYIN
            DIANPING -> SocialPlatform.DIANPING
            INSTAGRAM -> SocialPlatform.INSTAGRAM
            LONGFORM -> null
        }

    val isLongform: Boolean get() = this == LONGFORM

    /** Only the LONGFORM chip uses the longform chip style. */
    val usesLongformChipStyle: Boolean get() = isLongform

    companion object {
        fun fromRaw(raw: String?): DraftPreviewChannel? {
            // Null, empty or whitespace-only input gives null. Matching is exact and
            // case-sensitive, so "Douyin" also gives null.
            val value = raw?.takeIf { it.isNotBlank() } ?: return null
            return entries.firstOrNull { it.rawValue == value }
        }

        /**
         * This when has no else branch, so any new SocialPlatform entry must be mapped here before
         * the code compiles.
         */
        fun from(platform: SocialPlatform): DraftPreviewChannel = when (platform) {
            SocialPlatform.XIAOHONGSHU -> XIAOHONGSHU
            SocialPlatform.WECHAT_MOMENTS -> WECHAT_MOMENTS
            SocialPlatform.DOUYIN -> DOUYIN
            SocialPlatform.DIANPING -> DIANPING
            SocialPlatform.INSTAGRAM -> INSTAGRAM
        }
    }
}
