/*
 * Splits an ordered list of local asset ids into the ones a platform accepts and the overflow,
 * using a per-platform image limit.
 */
package com.sysatra.feature.socialpublish.delivery

import com.sysatra.feature.socialpublish.domain.SocialPlatform

object SocialDeliverImageCap {

    data class Result(
        val deliverable: List<String>,
        val skipped: List<String>,
    )

    /**
     * Order is kept, and blank ids appear in neither list; e.g. 12 ids for WECHAT_MOMENTS give 9
     * deliverable and 3 skipped.
     */
    fun cap(
        platform: SocialPlatform,
        orderedLocalIds: List<String>,
    ): Result {
        val ids = orderedLocalIds.filter { it.isNotBlank() }
        val max = maxImagesFor(platform)
        return Result(
            deliverable = ids.take(max),
            skipped = ids.drop(max),
        )
    }

    /**
     * Every platform must have a limit, since the when has no else.
     */
    private fun maxImagesFor(platform: SocialPlatform): Int =
        when (platform) {
            SocialPlatform.WECHAT_MOMENTS,
            SocialPlatform.DIANPING,
            -> 9
            SocialPlatform.XIAOHONGSHU -> 18
            SocialPlatform.DOUYIN -> 12
            SocialPlatform.INSTAGRAM -> 10
        }
}
