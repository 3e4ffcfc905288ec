/*
 * Turns a free-text search into a SearchPredicate by peeling recognised parts off the normalized
 * query in a fixed order: a date range, then group-photo words, then content dimensions. Each
 * stage removes its matched words, so later stages see only what is left. Whatever text remains
 * after all stages is kept as clipQueryText. Null means the query was blank after normalizing or
 * nothing but leftover text was recognised.
 */
package com.sysatra.feature.timeline

object SearchQueryComboParser {
    private val groupPhotoTerms = listOf("合影", "合照", "group photo", "group shot")

    fun parse(query: String): SearchPredicate? {
        var remaining = SearchQueryNormalizer.normalize(query)
        if (remaining.isBlank()) return null

        var predicate = SearchPredicate()

        // The range is read from the whole normalized text, but only the fixed words in
        // stripDateTerms are removed afterwards.
        val dateRange = TimelineSearchEngine.parseDateRangeForPredicate(remaining)
        if (dateRange != null) {
            predicate = predicate.copy(dateRangeMillis = dateRange)
            remaining = stripDateTerms(remaining)
        }

        // Matching ignores case, so "Group Photo" also sets the two-face floor.
        if (groupPhotoTerms.any { remaining.contains(it, ignoreCase = true) }) {
            predicate = predicate.copy(
                minimumFaceCount = 2,
            )
            remaining = stripTerms(remaining, groupPhotoTerms)
        }

        val dimensions = PhotoContentSearchDimensions.matchedDimensions(remaining)
        if (dimensions.isNotEmpty()) {
            predicate = predicate.copy(
                contentDimensionIds = dimensions.map { it.id },
            )
            // Every alias of each matched dimension is blanked, not just the one that matched.
            dimensions.forEach { dim ->
                dim.aliases.forEach { alias ->
                    remaining = remaining.replace(alias, " ", ignoreCase = true)
                }
            }
        }

        val residual = collapseWhitespace(remaining)
        if (residual.isNotBlank()) {
            predicate = predicate.copy(clipQueryText = residual)
        }

        // Leftover text alone is no match: it is only carried for CLIP, which this predicate does not filter by.
        return predicate.takeIf { !it.copy(clipQueryText = null).isEmpty }
    }

    private fun stripDateTerms(query: String): String {
        val terms = listOf("今天", "today", "昨天", "yesterday", "上个月", "last month", "去年", "last year")
        var stripped = query
        terms.forEach { term ->
            stripped = stripped.replace(term, " ", ignoreCase = true)
        }
        return collapseWhitespace(stripped)
    }

    private fun stripTerms(query: String, terms: List<String>): String {
        var stripped = query
        // Longer terms go first so that a shorter term inside a longer one cannot split it before
        // the longer one is removed.
        terms.sortedByDescending { it.length }.forEach { term ->
            stripped = stripped.replace(term, " ", ignoreCase = true)
        }
        return collapseWhitespace(stripped)
    }

    private fun collapseWhitespace(text: String): String = text.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ")
}
