/*
 * Caps the ordered image ids for the platform, hands the kept ids to the pending-album service and
 * merges any ids dropped by the cap into the service's own skipped list. deliver must be called
 * from a coroutine and throws before calling the service when nothing survives the cap.
 */
package com.sysatra.feature.socialpublish.delivery

import android.content.Context
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 各平台统一走待发系统相册投递；超出图片上限而被跳过的图片记入结果的 skipped 列表。
 */
@Singleton
class SocialPlatformDeliverRouter
@Inject
constructor(
    private val pendingAlbumDeliverService: PendingAlbumDeliverService,
) {

    /**
     * @param sharingContext 当前未使用。
     */
    @Suppress("UNUSED_PARAMETER")
    @Throws(SocialDeliverError.NoDeliverableAssets::class)
    suspend fun deliver(
        platform: SocialPlatform,
        orderedLocalIds: List<String>,
        caption: SocialDeliverCaption,
        sharingContext: Context? = null,
    ): SocialDeliverOutcome {
        val capped = SocialDeliverImageCap.cap(platform, orderedLocalIds)
        // Both an empty input and one the cap leaves with nothing deliverable stop here, so the
        // service never receives an empty list.
        if (capped.deliverable.isEmpty()) {
            throw SocialDeliverError.NoDeliverableAssets
        }
        val base = pendingAlbumDeliverService.deliver(platform, capped.deliverable, caption)
        return if (capped.skipped.isEmpty()) {
            base
        } else {
            // Cap-skipped ids follow any the service skipped itself, e.g. [a] + [d, e] gives [a,
            // d, e].
            base.copy(skippedSourceLocalIds = base.skippedSourceLocalIds + capped.skipped)
        }
    }

    /** 不使用系统分享面板；总是 `false`。 */
    fun usesSystemShareSheet(
        platform: SocialPlatform,
        imageCount: Int,
    ): Boolean = socialDeliverUsesSystemShareSheet(platform, imageCount)
}
