/*
 * Maps each step of the Dianping delivery flow to its string resource. The parameterless functions
 * return resource IDs marked @StringRes and leave resolution to the caller. The functions taking
 * Resources resolve at once and substitute either the album title or an image count into the
 * format string, so each resource's placeholders must match that argument type. The ID functions
 * need no context, while the formatting ones need a Resources from a live context. The object
 * holds no state, so its functions can be called in any order.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/**
 * 大众点评交付流程的文案资源。
 */
object SocialDianpingDeliveryCopy {
    @StringRes fun sheetTitleRes(): Int = R.string.social_dianping_sheet_title

    @StringRes fun deliverDoneRes(): Int = R.string.social_dianping_deliver_done

    @StringRes fun captionCopiedTitleRes(): Int = R.string.social_dianping_caption_copied_title

    @StringRes fun captionCopiedDetailRes(): Int = R.string.social_dianping_caption_copied_detail

    @StringRes fun captionCopyFailedRes(): Int = R.string.social_dianping_caption_copy_failed

    @StringRes fun albumClearPolicyRes(): Int = R.string.social_dianping_album_clear_policy

    @StringRes fun postDeliverHintRes(): Int = R.string.social_dianping_post_deliver_hint

    @StringRes fun nextStepsRes(): Int = R.string.social_dianping_next_steps

    @StringRes fun stepOpenReviewAppRes(): Int = R.string.social_dianping_step_open_review_app

    @StringRes fun stepPastePublishRes(): Int = R.string.social_dianping_step_paste_publish

    fun deliverPreviewHint(res: Resources, albumTitle: String): String =
        res.getString(R.string.social_dianping_deliver_preview_hint, albumTitle)

    fun imagesWrittenTitle(res: Resources, albumTitle: String): String =
        res.getString(R.string.social_dianping_images_written_title, albumTitle)

    fun imagesWrittenDetail(res: Resources, count: Int): String =
        res.getString(R.string.social_dianping_images_written_detail, count)

    fun albumSortHint(res: Resources, albumTitle: String): String =
        res.getString(R.string.social_dianping_album_sort_hint, albumTitle)

    fun stepPickAlbum(res: Resources, albumTitle: String): String =
        res.getString(R.string.social_dianping_step_pick_album, albumTitle)
}
