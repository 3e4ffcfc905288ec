/*
 * Maps a draft's photo count to one channel suggestion; negative counts are clamped to zero first,
 * and each non-empty suggestion carries the clamped count.
 */
package com.sysatra.feature.socialpublish.domain

import kotlin.ranges.coerceAtLeast

/** 按草稿照片数给出渠道建议。 */
object DraftChannelSuggestPolicy {

    sealed class Suggestion {
        data object None : Suggestion()
        data class PreferWechatMoments(val photoCount: Int) : Suggestion()
        data class PreferXiaohongshu(val photoCount: Int) : Suggestion()
        data class PreferLongform(val photoCount: Int) : Suggestion()
    }

    fun suggestion(photoCount: Int): Suggestion {
        val count = photoCount.coerceAtLeast(0)
        return when {
            count == 0 -> Suggestion.None
            // Boundaries: 1 to 8 gives PreferWechatMoments, 9 to 18 PreferXiaohongshu, 19 or more
            // PreferLongform; for example, 18 still picks PreferXiaohongshu.
            count < 9 -> Suggestion.PreferWechatMoments(count)
            count <= 18 -> Suggestion.PreferXiaohongshu(count)
            else -> Suggestion.PreferLongform(count)
        }
    }
}
