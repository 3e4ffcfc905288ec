/*
 * Builds image captions from per-asset facts. compose joins the non-empty country, place and
 * year-month segments with SEPARATOR. rebind applies compose to every image block of an article by
 * looking up each block's asset id. formatYearMonthDisplay produces the year-month text that
 * callers can store in AssetFacts.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.ArticleBlock
import java.util.Calendar

/**
 * 记忆图配图的 caption 绑定规则。
 *
 * caption 结构：`国家 · 地点(或兜底) · 年月`，由 assetId 对应的资产事实经 [compose] 生成；
 * 国家与地点都缺失时回落「某处」。
 *
 * [rebind] 按 assetId 重新生成图片块的 caption。
 */
object MemoirIllustrationCaptionBinder {

    /** caption 字段段之间的分隔符。 */
    const val SEPARATOR = " · "

    /** 缺失地点兜底文本。 */
    const val PLACE_FALLBACK = "某处"

    /**
     * 纯函数：按资产事实生成 `国家 · 地点 · 年月`。
     *
     * 规则：country 去空白后非空则作首段；place 为空（null/blank）且没有国家段时回落 [PLACE_FALLBACK]，
     * place 与 country 相同时不重复输出；yearMonth 非空追加。段顺序固定：国家→地点→年月。
     */
    fun compose(place: String?, country: String?, yearMonthDisplay: String?): String {
        val trimmedPlace = place?.trim().orEmpty()
        val trimmedCountry = country?.trim().orEmpty()
        val parts = mutableListOf<String>()
        if (trimmedCountry.isNotEmpty()) parts += trimmedCountry
        // Examples: ("Tokyo", "Japan", "2024年2月") gives "Japan · Tokyo · 2024年2月". (" Japan ",
        // "Japan", null) gives "Japan", because the trimmed place equals the country. (null, null,
        // null) gives PLACE_FALLBACK alone.
        if (trimmedPlace.isEmpty()) {
            if (parts.isEmpty()) parts += PLACE_FALLBACK
        } else if (trimmedPlace != trimmedCountry) {
            parts += trimmedPlace
        }
        yearMonthDisplay?.trim()?.takeIf { it.isNotEmpty() }?.let { parts += it }
        return parts.joinToString(SEPARATOR)
    }

    /** `1707916800000` → `2024年2月`（按默认时区读取年月）。 */
    fun formatYearMonthDisplay(millis: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        // Calendar.MONTH counts from 0, hence the +1. The same millis can land in different months
        // under different default time zones.
        return "${cal.get(Calendar.YEAR)}年${cal.get(Calendar.MONTH) + 1}月"
    }

    /**
     * 对图片块按 assetId 重绑 caption。非图片块原样透传；资产数据缺失时退化为兜底地点。
     * 由 [MemoirJobArtifactSpec.normalizeAndRebindVariants] 调用。
     */
    fun rebind(
        blocks: List<ArticleBlock>,
        factsByAssetId: Map<String, AssetFacts>,
    ): List<ArticleBlock> = blocks.map { block ->
        if (block.kind != MemoirJobArtifactSpec.IMAGE_BLOCK_KIND) {
            block
        } else {
            // The id is trimmed before lookup. A block whose id has no entry gets null facts, so
            // its caption collapses to PLACE_FALLBACK and any previous caption is replaced.
            val facts = factsByAssetId[block.imageAssetId?.trim().orEmpty()]
            block.copy(
                caption = compose(
                    place = facts?.place,
                    country = facts?.country,
                    yearMonthDisplay = facts?.yearMonthDisplay,
                ),
            )
        }
    }

    /** 用于重绑的资产事实：地点/国家 + 已格式化的年月。 */
    data class AssetFacts(val place: String?, val country: String?, val yearMonthDisplay: String?)
}
