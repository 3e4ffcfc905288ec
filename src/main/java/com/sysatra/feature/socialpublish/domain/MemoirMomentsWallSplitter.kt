/*
 * Turns OCR lines with normalized boxes into dated post entries. Lines are trimmed and stripped of
 * clock times and chrome labels, then split by x into a left and a right column, each sorted top
 * to bottom. Each date bar in the left column starts a vertical band that reaches to the next bar.
 * Right lines in that band form the caption, other left lines form the location, and the last year
 * header at or above the bar gives the year. Without a year header and at least two date bars, all
 * text is merged into one undated entry.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * Splits WeChat moments memoir screenshots into one entry per post.
 * Layout: date + location column on the left, caption column on the right.
 */
object MemoirMomentsWallSplitter {
    object Layout {
        /**
         * Lines whose minX falls between the two column limits belong to neither column and are
         * ignored.
         */
        const val LEFT_COLUMN_MAX_X = 0.28f
        const val RIGHT_COLUMN_MIN_X = 0.35f
        const val SAME_ROW_TOLERANCE = 0.04f
        const val LOCATION_MIN_OFFSET_Y = 0.015f
    }

    fun split(lines: List<MemoirOcrLine>): List<MemoirMomentsWallEntry> {
        val cleaned = lines
            .map { it.copy(text = it.text.trim()) }
            .filter { it.text.isNotEmpty() && !isUiNoise(it.text) }
        if (cleaned.isEmpty()) return emptyList()

        val left = cleaned.filter { it.boundingBox.minX < Layout.LEFT_COLUMN_MAX_X }.sortedBy { it.boundingBox.minY }
        val right = cleaned.filter { it.boundingBox.minX > Layout.RIGHT_COLUMN_MIN_X }.sortedBy { it.boundingBox.minY }

        val yearHeaders = left
            .mapNotNull { line -> parseYearHeader(line.text)?.let { year -> line.boundingBox.minY to year } }
        val dateBars = left
            .mapNotNull { line -> parseGluedDateBar(line.text)?.let { (day, month) ->
                Triple(line.boundingBox.minY, month, day)
            } }

        if (yearHeaders.isEmpty() || dateBars.size < 2) {
            return fallbackSingleEntry(cleaned)
        }

        val entries = mutableListOf<MemoirMomentsWallEntry>()
        dateBars.forEachIndexed { index, (dateY, month, day) ->
            val nextDateY = dateBars.getOrNull(index + 1)?.first ?: Float.POSITIVE_INFINITY
            val year = resolvedYear(dateY, yearHeaders)
            // Example: with bars at y 0.20 and 0.50, the caption takes right lines with minY in
            // [0.16, 0.46).
            val caption = right
                .filter { it.boundingBox.minY >= dateY - Layout.SAME_ROW_TOLERANCE &&
                    it.boundingBox.minY < nextDateY - Layout.SAME_ROW_TOLERANCE
                }
                .joinToString(" ") { it.text }
                .trim()
            // A short caption drops only this entry, and its bar still ends the previous band.
            if (caption.length < 4) return@forEachIndexed

            // For the same bars, location lines need minY strictly between 0.215 and 0.485. They
            // are joined with no separator, and empty text becomes null.
            val location = left
                .filter { line ->
                    line.boundingBox.minY > dateY + Layout.LOCATION_MIN_OFFSET_Y &&
                        line.boundingBox.minY < nextDateY - Layout.LOCATION_MIN_OFFSET_Y &&
                        parseYearHeader(line.text) == null &&
                        parseGluedDateBar(line.text) == null
                }
                .joinToString("") { it.text }
                .trim()
                .ifEmpty { null }

            entries += MemoirMomentsWallEntry(
                platform = SocialPlatform.WECHAT_MOMENTS,
                caption = caption,
                location = location,
                determinedYear = year,
                determinedMonth = month,
                determinedDay = day,
            )
        }
        return entries
    }

    /** Parses "2025年" header lines. */
    fun parseYearHeader(text: String): Int? {
        // Only the start is anchored, so "2025年 ..." still yields 2025.
        val match = Regex("^(\\d{4})年").find(text) ?: return null
        return match.groupValues[1].toIntOrNull()
    }

    /** Parses OCR-glued bars such as 273月 (day then month). */
    fun parseGluedDateBar(text: String): Pair<Int, Int>? {
        // The first group is greedy: "273月" gives day 27 and month 3, and "13月" backtracks to day
        // 1 and month 3.
        val match = Regex("^(\\d{1,2})(\\d{1,2})月$").find(text) ?: return null
        val day = match.groupValues[1].toIntOrNull() ?: return null
        val month = match.groupValues[2].toIntOrNull() ?: return null
        if (day !in 1..31 || month !in 1..12) return null
        return day to month
    }

    private fun resolvedYear(dateBarY: Float, headers: List<Pair<Float, Int>>): Int? {
        // Headers are in y order, so this picks the lowest header above the bar. The tolerance
        // admits a header on the same row.
        return headers.lastOrNull { (headerY, _) -> headerY <= dateBarY + Layout.SAME_ROW_TOLERANCE }?.second
    }

    private fun isUiNoise(text: String): Boolean {
        if (text == "..." || text == "•••" || text == "相册") return true
        // Drops status-bar style times such as "9:41".
        if (Regex("^\\d{1,2}:\\d{2}$").matches(text)) return true
        return false
    }

    private fun fallbackSingleEntry(lines: List<MemoirOcrLine>): List<MemoirMomentsWallEntry> {
        val merged = lines.joinToString("\n") { it.text }
        // This path never sets location or date fields, and the platform comes from the classifier
        // instead of being fixed.
        val platform = ScreenshotPlatformClassifier.classify(merged).platform
        val caption = ScreenshotPostParser.parseCaption(merged, platform).trim()
        if (caption.length < 4) return emptyList()
        return listOf(
            MemoirMomentsWallEntry(
                platform = platform,
                caption = caption,
                location = null,
                determinedYear = null,
                determinedMonth = null,
                determinedDay = null,
            ),
        )
    }
}
