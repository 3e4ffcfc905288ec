/*
 * Splits a longer free-text query into predicate slots by rule. It normalises the text, then takes
 * out the date range, the group-photo words and the content-dimension aliases in that order.
 * Whatever text is left becomes placeQuery. The result is non-null only when a date or content
 * dimension was found.
 */
package com.sysatra.feature.timeline

/**
 * 开放域的「规则拆分」。
 *
 * 策略：较长查询下，剥离明显维度词（时间、图类、合影），置于谓词对应槽位；余词作为 `placeQuery` 软约束。
 * 仅在识别出时间或图类维度时返回谓词。
 */
object SearchPredicateOpenQueryParser {

    fun ruleBasedParse(query: String): SearchPredicate? {
        val t = query.trim()
        // A query shorter than 6 characters after trimming returns null and is never parsed.
        if (t.length < 6) return null

        var p = SearchPredicate()
        var remainder = SearchQueryNormalizer.normalize(t)

        TimelineSearchEngine.parseDateRangeForPredicate(remainder)?.let { range ->
            p = p.copy(dateRangeMillis = range)
            // Only the literal 去年 is removed. Any other date wording that the date parser accepted
            // stays in remainder and can end up in placeQuery.
            remainder = remainder.replace("去年", " ")
        }

        if (remainder.contains("合影") || remainder.contains("合照", ignoreCase = true)) {
            // Group-photo words become a minimum of two faces.
            p = p.copy(minimumFaceCount = 2)
            remainder = remainder.replace("合影", " ").replace("合照", " ")
        }

        val dims = PhotoContentSearchDimensions.matchedDimensions(remainder)
        if (dims.isNotEmpty()) {
            p = p.copy(contentDimensionIds = dims.map { it.id })
            for (d in dims) {
                // Aliases shorter than 2 characters are left in the text.
                for (a in d.aliases.filter { it.length >= 2 }) {
                    remainder = remainder.replace(a, " ", ignoreCase = true)
                }
            }
        }

        // Removes the connectives 的 and 和 and collapses the whitespace left by the earlier
        // replacements.
        val tidied = remainder
            .replace("的", " ")
            .replace("和", " ")
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ")

        // A leftover shorter than 2 characters returns null, as does a match on faces alone, even
        // when a date or dimension was found.
        if (tidied.length >= 2 && (p.contentDimensionIds != null || p.dateRangeMillis != null)) {
            p = p.copy(placeQuery = tidied)
            return p
        }

        return null
    }
}
