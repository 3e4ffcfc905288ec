/*
 * Collects the user-visible text for product recognition. Most messages exist twice: as a string
 * resource id getter and as an inline Chinese constant or formatter. Overloads that take Resources
 * format the localized resource with the same arguments as the inline version. bannerText maps
 * each banner case onto those resource-backed strings.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R

/** 识别模块的用户可见文案集中处。 */
object ProductRecognitionCopy {
    fun scanRes(): Int = R.string.product_recognition_scan
    const val SCAN = "识别图中产品"
    fun noneFoundRes(): Int = R.string.product_recognition_none_found
    const val NONE_FOUND = "未识别到与主打产品匹配的商品"
    fun panelTitleRes(): Int = R.string.product_recognition_panel_title
    const val PANEL_TITLE = "识别结果"
    fun autoMatchedRes(): Int = R.string.product_recognition_auto_matched
    const val AUTO_MATCHED = "自动识别"
    fun chooseProductRes(): Int = R.string.product_recognition_choose_product
    const val CHOOSE_PRODUCT = "选择产品"
    fun unmarkRes(): Int = R.string.product_recognition_unmark
    const val UNMARK = "不标记"
    fun sessionConfirmRes(): Int = R.string.product_recognition_session_confirm
    const val SESSION_CONFIRM = "确认"
    fun backfillSkippedRes(): Int = R.string.product_recognition_backfill_skipped
    const val BACKFILL_SKIPPED = "照片未回填（产品照片已达上限）"
    fun backfillAlreadyBoundRes(): Int = R.string.product_recognition_backfill_already_bound
    const val BACKFILL_ALREADY_BOUND = "照片已绑定到产品"
    fun noCandidatesRes(): Int = R.string.product_recognition_no_candidates
    const val NO_CANDIDATES = "未识别到与主打产品匹配的商品"
    /**
     * The inline version builds the text without resources; the Resources overload passes index as
     * the only format argument to photoTitleRes().
     */
    fun photoTitle(index: Int) = "第 $index 张"
    fun photoTitle(res: Resources, index: Int): String = res.getString(photoTitleRes(), index)
    fun sessionApplied(count: Int) = "已标记 $count 张照片"
    fun sessionApplied(res: Resources, count: Int): String = res.getString(sessionAppliedRes(), count)
    /**
     * Unlike the neighbouring formatters, sessionPromptLine and scoreText have no Resources
     * overload and always return the inline text.
     */
    fun sessionPromptLine(index: Int, name: String) = "第 $index 张图对应的产品：$name"
    fun confirmBackfill(count: Int) = "确认并回填 $count 张"
    fun confirmBackfill(res: Resources, count: Int): String = res.getString(confirmBackfillRes(), count)
    fun backfilled(count: Int, names: String) = "已回填 $count 张照片：$names"
    fun backfilled(res: Resources, count: Int, names: String): String = res.getString(backfilledRes(), count, names)
    /**
     * Scales by 100 and truncates toward zero: 0.876 becomes 87.6, then 87%. A negative score
     * keeps its sign.
     */
    fun scoreText(score: Float) = "${(score * 100).toInt()}%"

    /**
     * NoneFound, AlreadyBound and Skipped map to fixed resource strings. SessionApplied and
     * Backfilled pass their count, and for Backfilled also names, to the Resources formatters.
     */
    fun bannerText(res: Resources, banner: ProductRecognitionBanner): String = when (banner) {
        ProductRecognitionBanner.NoneFound -> res.getString(noneFoundRes())
        is ProductRecognitionBanner.SessionApplied -> sessionApplied(res, banner.count)
        is ProductRecognitionBanner.Backfilled -> backfilled(res, banner.count, banner.names)
        ProductRecognitionBanner.AlreadyBound -> res.getString(backfillAlreadyBoundRes())
        ProductRecognitionBanner.Skipped -> res.getString(backfillSkippedRes())
    }

    /**
     * These are the format resources used by the overloads above, so their placeholders must
     * accept the arguments passed there: a single count or index, or count followed by names for
     * backfilled.
     */
    fun sessionAppliedRes() = R.string.product_recognition_session_applied_format
    fun photoTitleRes() = R.string.product_recognition_panel_photo_title_format
    fun confirmBackfillRes() = R.string.product_recognition_confirm_format
    fun backfilledRes() = R.string.product_recognition_backfilled_format
}
