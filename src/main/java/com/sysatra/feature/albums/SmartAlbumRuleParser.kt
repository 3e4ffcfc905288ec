/*
 * Turns a free-text album description into a SmartAlbumRule whose conditions sit in one allOf
 * list. parse trims the text and runs a fixed sequence of extractors: captured place, province,
 * recent-days window, first-year life stage, calendar year, person names, the group-photo word and
 * content dimensions. Each extractor appends conditions, and keyword conditions are checked for an
 * equal value before being added. If nothing matches, a truncated copy of the text becomes the
 * only keyword. The life-stage condition is left abstract for SmartAlbumRuleResolver to expand
 * into dates.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.SmartAlbumRule

/**
 * 关键词 + 时间/地点捕获槽；内容维度由 [AlbumContentDimensionMatcher] 匹配。
 * 已命名人物名在输入中命中时，可生成按人名 keyword 条件。
 */
object SmartAlbumRuleParser {

    data class ParseResult(val rule: SmartAlbumRule, val suggestedTitle: String)

    /**
     * Sample descriptions for callers to offer; parse itself never reads this list.
     */
    val suggestions = listOf(
        "所有在云南拍摄的照片",
        "室内拍摄的照片",
        "在机场拍摄的照片",
        "旅行中的照片",
        "宝宝周岁前的所有照片",
        "2026 年和爷爷的合照",
        "最近一个月的食物",
    )

    fun parse(description: String, namedPersonDisplayNames: List<String> = emptyList()): ParseResult? {
        val text = description.trim()
        /**
         * Blank or whitespace-only input yields null instead of a rule with no conditions.
         */
        if (text.isEmpty()) return null
        val conditions = mutableListOf<SmartAlbumRule.Condition>()
        text.matchCapturedPlace()?.let { capturedPlace ->
            conditions += SmartAlbumRule.Condition(type = "location.place_name", equals = capturedPlace)
        }
        text.matchLocation()?.let { loc ->
            conditions += SmartAlbumRule.Condition(type = "location.admin_area", equals = loc)
        }
        text.matchRecentDays()?.let { days ->
            conditions += SmartAlbumRule.Condition(type = "date.within_days", value = days)
        }
        /**
         * Adds the life-stage marker and also a keyword on the same person, so matched photos must
         * involve that person.
         */
        text.matchFirstYearBeforeBirthday()?.let { person ->
            conditions += SmartAlbumRule.Condition(type = "life_stage.first_year", equals = person)
            if (conditions.none { it.type == "keyword" && it.equals == person }) {
                conditions += SmartAlbumRule.Condition(type = "keyword", equals = person)
            }
        }
        /**
         * For "2026 年和爷爷的合照", year 2026 gives date.after "2026-01-01" and date.before
         * "2027-01-01", bounding that calendar year.
         */
        text.matchYear()?.let { year ->
            conditions += SmartAlbumRule.Condition(type = "date.after", after = "$year-01-01")
            conditions += SmartAlbumRule.Condition(type = "date.before", before = "${year + 1}-01-01")
        }
        /**
         * Names already added as keywords, for example by the first-year step, are skipped.
         */
        text.matchAllNamedPersons(namedPersonDisplayNames).forEach { name ->
            if (conditions.any { it.type == "keyword" && it.equals == name }) return@forEach
            conditions += SmartAlbumRule.Condition(type = "keyword", equals = name)
        }
        // 输入含「合照」且尚无该关键词时，追加「合照」关键词
        if (text.contains("合照")) {
            val hasPeopleKeyword = conditions.any { it.type == "keyword" && it.equals == "合照" }
            if (!hasPeopleKeyword) {
                conditions += SmartAlbumRule.Condition(type = "keyword", equals = "合照")
            }
        }
        appendContentDimensionConditions(text, conditions)
        /**
         * Fallback so the rule is never empty; take(24) keeps at most the first 24 characters of
         * the text as the keyword.
         */
        if (conditions.isEmpty()) {
            conditions += SmartAlbumRule.Condition(type = "keyword", equals = text.take(24))
        }
        val rule = SmartAlbumRule(
            conditions = SmartAlbumRule.Conditions(allOf = conditions),
        )
        return ParseResult(rule = rule, suggestedTitle = text)
    }

    /**
     * 从「在…拍摄的照片」捕获槽抽出地点。
     * 若槽位内已由 [AlbumContentDimensionMatcher] 命中内容维度，返回 null，交给内容维度逻辑。
     */
    private fun String.matchCapturedPlace(): String? {
        // A slot that hits a content dimension is left to appendContentDimensionConditions, so the
        // same words do not also become a place condition.
        val slot = matchCaptureSlot() ?: return null
        val contentHits = AlbumContentDimensionMatcher.matchedDimensions(slot)
        if (contentHits.isNotEmpty()) return null
        return slot.takeIf { it.isNotEmpty() }
    }

    private fun String.matchCaptureSlot(): String? {
        // Patterns are tried in order and the first one with a non-blank trimmed group wins; the
        // lazy group stops at the first following 拍摄的照片 or 拍的照片.
        val patterns = listOf(
            Regex("所有在(.+?)拍摄的照片"),
            Regex("在(.+?)拍摄的照片"),
            Regex("在(.+?)拍的照片"),
        )
        for (pattern in patterns) {
            val slot = pattern.find(this)?.groupValues?.get(1)?.trim().orEmpty()
            if (slot.isNotEmpty()) return slot
        }
        return null
    }

    private fun appendContentDimensionConditions(text: String, conditions: MutableList<SmartAlbumRule.Condition>) {
        for (dimension in AlbumContentDimensionMatcher.matchedDimensions(text)) {
            // Only the first alias of a dimension that occurs in the text becomes a keyword; a
            // dimension with no matching alias adds nothing.
            val alias = dimension.aliases.firstOrNull { AlbumContentDimensionMatcher.aliasMatches(text, it) }
                ?: continue
            if (conditions.none { it.type == "keyword" && it.equals == alias }) {
                conditions += SmartAlbumRule.Condition(type = "keyword", equals = alias)
            }
        }
    }

    private fun String.matchLocation(): String? {
        // Entries are checked in order and the first one contained in the text wins, so at most
        // one admin_area condition is produced, and several cities map to the same province.
        val mapping = listOf(
            "云南" to "云南省",
            "大理" to "云南省",
            "丽江" to "云南省",
            "杭州" to "浙江省",
            "上海" to "上海市",
            "北京" to "北京市",
            "深圳" to "广东省",
            "广州" to "广东省",
        )
        for ((keyword, adminArea) in mapping) {
            if (contains(keyword)) return adminArea
        }
        return null
    }

    /**
     * Substring checks in branch order, so only one window is returned; 最近一个月 or 近一个月 maps to 30
     * days.
     */
    private fun String.matchRecentDays(): Int? = when {
        contains("最近一个月") || contains("近一个月") -> 30
        contains("最近一周") || contains("近一周") -> 7
        contains("最近三个月") -> 90
        else -> null
    }

    private fun String.matchFirstYearBeforeBirthday(): String? {
        if (!contains("周岁前") && !contains("满周岁前")) return null
        // Passing no names leaves only the built-in family words, so the first of those found in
        // list order is used, otherwise 宝宝.
        val child = matchPersonKeyword(namedPersonDisplayNames = emptyList())
        return child ?: "宝宝"
    }

    /**
     * Takes the first four-digit run starting with 20 anywhere in the text; "2026 年" yields 2026.
     */
    private fun String.matchYear(): Int? = Regex("(20\\d{2})").find(this)?.groupValues?.get(1)?.toIntOrNull()

    private fun String.matchPersonKeyword(namedPersonDisplayNames: List<String>): String? =
        matchAllNamedPersons(namedPersonDisplayNames).firstOrNull()

    private fun String.matchAllNamedPersons(namedPersonDisplayNames: List<String>): List<String> {
        // Longest names come first, and each hit is blanked out of the remainder, so a shorter
        // name inside a longer matched one is not counted again; matching ignores case.
        val normalized = namedPersonDisplayNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedByDescending { it.length }
        val hits = mutableListOf<String>()
        var remainder = this
        for (name in normalized) {
            val idx = remainder.indexOf(name, ignoreCase = true)
            if (idx >= 0) {
                hits.add(name)
                remainder = remainder.replaceRange(idx, idx + name.length, " ")
            }
        }
        if (hits.isNotEmpty()) return hits
        // Used only when no supplied name matched; each family word is a plain substring check.
        return listOf("宝宝", "爷爷", "奶奶", "爸爸", "妈妈").filter { contains(it) }
    }
}
