/*
 * Collects the string resources used by the social publish history screens. The no-argument
 * methods return only resource IDs for the caller to resolve. The methods taking Resources format
 * a string immediately, passing their arguments into the placeholders in the order the parameters
 * are declared.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R

/** 社媒发布历史页共用文案。 */
object CaptionPublishHistoryCopy {
    fun titleRes(): Int = R.string.caption_publish_history_title

    fun emptyRes(): Int = R.string.caption_publish_history_empty

    fun untitledRes(): Int = R.string.caption_publish_history_untitled

    fun detailTitleRes(): Int = R.string.caption_publish_history_detail_title

    fun continueEditRes(): Int = R.string.caption_publish_history_continue_edit

    fun continueEditUnavailableRes(): Int =
        R.string.caption_publish_history_continue_edit_unavailable

    fun noGenerationsRes(): Int = R.string.caption_publish_history_no_generations

    fun finalCaptionRes(): Int = R.string.caption_publish_history_final_caption

    fun photosSectionRes(): Int = R.string.caption_publish_history_photos_section

    fun photoUnavailableRes(): Int = R.string.caption_publish_history_photo_unavailable

    fun titleSectionRes(): Int = R.string.caption_publish_history_title_section

    fun bodySectionRes(): Int = R.string.caption_publish_history_body_section

    fun hashtagSectionRes(): Int = R.string.caption_publish_history_hashtag_section

    fun enhancedRes(): Int = R.string.caption_publish_history_enhanced

    fun backRes(): Int = R.string.caption_publish_history_back

    /**
     * index is inserted as given; this object applies no zero- or one-based adjustment.
     */
    fun variantLabel(
        res: Resources,
        index: Int,
    ): String = res.getString(R.string.caption_publish_history_variant_label, index)

    /**
     * current fills the first format argument and total the second.
     */
    fun batchIndex(
        res: Resources,
        current: Int,
        total: Int,
    ): String = res.getString(R.string.caption_publish_history_batch_index, current, total)

    /**
     * photoCount is the first format argument and batchCount the second.
     */
    fun rowSubtitle(
        res: Resources,
        photoCount: Int,
        batchCount: Int,
    ): String = res.getString(R.string.caption_publish_history_row_subtitle, photoCount, batchCount)

    /**
     * date must already be formatted text; it is inserted unchanged.
     */
    fun deliveredAt(
        res: Resources,
        date: String,
    ): String = res.getString(R.string.caption_publish_history_delivered_at, date)

    fun photoCountAll(
        res: Resources,
        total: Int,
    ): String = res.getString(R.string.caption_publish_history_photo_count_all, total)

    /**
     * available and missing are passed as given, as the second and third format arguments after
     * total.
     */
    fun photoCountPartial(
        res: Resources,
        total: Int,
        available: Int,
        missing: Int,
    ): String =
        res.getString(
            R.string.caption_publish_history_photo_count_partial,
            total,
            available,
            missing,
        )
}
