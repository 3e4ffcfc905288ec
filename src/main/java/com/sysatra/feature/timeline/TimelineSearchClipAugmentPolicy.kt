/*
 * Decides whether a search also runs a CLIP query through a chain of early false returns, ending
 * with ClipSemanticSearch.looksLikeOpenQuery. Callers get TIMEOUT_MS as the limit for that extra
 * query.
 */
package com.sysatra.feature.timeline

import java.util.Locale

/**
 * 搜索 CLIP 增强启发式：何时额外发起 CLIP 检索。
 *
 * Nearby 下强制关闭；查询为空、或明显是日期/媒体类词条时不增强；
 * 仅“开放式外观/语义描述”才请求 CLIP。
 */
internal object TimelineSearchClipAugmentPolicy {
    /** 用户搜索页是否允许走 CLIP 增强。 */
    const val USER_FACING_CLIP_SEARCH_ENABLED: Boolean = true

    /** 是否应对 [query] 追加 CLIP 检索。 */
    fun shouldAugment(
        query: String,
        nearbyActive: Boolean,
    ): Boolean {
        if (!USER_FACING_CLIP_SEARCH_ENABLED) {
            return false
        }

        if (nearbyActive) {
            return false
        }
        // Trimming makes whitespace-only queries count as empty and stops surrounding spaces from
        // defeating the keyword lookups.
        val q = query.trim()
        if (q.isEmpty()) {
            return false
        }

        if (isDateOnly(q) || isMediaOnly(q)) {
            return false
        }

        return ClipSemanticSearch.looksLikeOpenQuery(q)
    }

    private fun isDateOnly(query: String): Boolean {
        // Lowercasing with Locale.ROOT does not depend on the device language. Matching is exact,
        // so "today beach" is not treated as date-only.
        val q = query.lowercase(Locale.ROOT)
        if (q in dateOnlyQueries) {
            return true
        }
        // A query made only of digits that parses into 1990..2100 counts as a year: "2019" gives
        // true, "1989" gives false, and a string too long for Int parses to null and gives false.
        val digits = query.filter(Character::isDigit)
        if (digits.length == query.trim().length &&
            digits.toIntOrNull()?.let { year -> year in 1990..2100 } == true
        ) {
            return true
        }
        return false
    }

    private fun isMediaOnly(query: String): Boolean = query.lowercase(Locale.ROOT) in mediaOnlyQueries

    private val dateOnlyQueries =
        setOf(
            "今天",
            "昨天",
            "上个月",
            "去年",
            "today",
            "yesterday",
            "last month",
            "last year",
        )
    private val mediaOnlyQueries =
        setOf(
            "实况照片",
            "实况",
            "live photo",
            "live",
            "视频",
            "video",
            "影片",
            "自拍",
            "selfie",
        )

    /** CLIP 增强的超时（毫秒）。 */
    const val TIMEOUT_MS: Long = 10_000L
}
