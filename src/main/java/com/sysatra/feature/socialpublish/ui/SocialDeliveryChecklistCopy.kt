/*
 * Supplies the text for the checklist shown after a post's caption and images are handed off. It
 * covers fixed string ids for status lines, per-platform title and open-app labels, and sentences
 * formatted through Resources. The id getters return plain Ints for callers to resolve. The format
 * helpers resolve the strings themselves and fill in counts and the album title, so the caller
 * must pass a Resources. Platform lookups are when expressions over SocialPlatform with no else
 * branch, so a new platform fails to compile until it gets strings here.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.delivery.SocialPendingAlbumSpec
import com.sysatra.feature.socialpublish.domain.SocialPlatform

/** String resources and formatted copy for the delivery checklist. */
internal object SocialDeliveryChecklistCopy {
    @StringRes
    fun doneRes(): Int = R.string.social_delivery_done

    @StringRes
    fun captionCopiedRes(): Int = R.string.social_delivery_caption_copied

    @StringRes
    fun captionCopiedDetailRes(): Int = R.string.social_delivery_caption_copied_detail

    @StringRes
    fun captionMissingDetailRes(): Int = R.string.social_delivery_caption_missing_detail

    @StringRes
    fun imagesWrittenRes(): Int = R.string.social_delivery_images_written

    @StringRes
    fun imagesMissingManualRes(): Int = R.string.social_delivery_images_missing_manual

    @StringRes
    fun checklistTitleRes(platform: SocialPlatform): Int = when (platform) {
        SocialPlatform.XIAOHONGSHU -> R.string.social_delivery_title_xhs
        SocialPlatform.DOUYIN -> R.string.social_delivery_title_douyin
        SocialPlatform.WECHAT_MOMENTS -> R.string.social_delivery_title_moments
        SocialPlatform.INSTAGRAM -> R.string.social_delivery_title_instagram
        SocialPlatform.DIANPING -> R.string.social_delivery_title_dianping
    }

    @StringRes
    fun openAppLabelRes(platform: SocialPlatform): Int = when (platform) {
        SocialPlatform.XIAOHONGSHU -> R.string.social_delivery_open_xhs
        SocialPlatform.DOUYIN -> R.string.social_delivery_open_douyin
        SocialPlatform.WECHAT_MOMENTS -> R.string.social_delivery_open_wechat
        SocialPlatform.INSTAGRAM -> R.string.social_delivery_open_instagram
        SocialPlatform.DIANPING -> R.string.social_delivery_open_review_app
    }

    /**
     * With count 3, the detail string receives three images, the album title and the pending
     * album's MediaStore relative path. A count of zero or below falls back to the empty message,
     * which takes no arguments.
     */
    fun imagesWrittenDetail(res: Resources, count: Int, albumTitle: String): String = if (count > 0) {
        res.getString(
            R.string.social_delivery_images_written_detail,
            count,
            albumTitle,
            SocialPendingAlbumSpec.mediaStoreRelativePath,
        )
    } else {
        res.getString(R.string.social_delivery_images_written_empty)
    }

    fun nextSteps(res: Resources, platform: SocialPlatform, albumTitle: String): String = when (platform) {
        SocialPlatform.XIAOHONGSHU -> res.getString(R.string.social_delivery_next_steps_xhs, albumTitle)
        SocialPlatform.DOUYIN -> res.getString(R.string.social_delivery_next_steps_douyin, albumTitle)
        SocialPlatform.WECHAT_MOMENTS -> res.getString(R.string.social_delivery_next_steps_moments, albumTitle)
        SocialPlatform.INSTAGRAM -> res.getString(R.string.social_delivery_next_steps_instagram, albumTitle)
        // Dianping's next-steps string takes no format arguments, so albumTitle goes unused for
        // this platform.
        SocialPlatform.DIANPING -> res.getString(R.string.social_delivery_next_steps_dianping)
    }

    fun skippedExport(res: Resources, count: Int): String =
        res.getString(R.string.social_delivery_skipped_export, count)
}
