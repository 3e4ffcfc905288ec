/*
 * Turns years into one label. Duplicates are removed and the years are sorted, then runs of
 * consecutive years collapse into ranges.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/// 年份集合的标签渲染策略：连续 ≥2 年的年份折叠成 "START<sep>END"，
/// 余下孤立年份各自成段，最后用 listSeparator 拼接。
///
/// 例如（rangeSeparator="-"，listSeparator="·"）：
///   [2010..2014] + [2022] → "2010-2014·2022"
///   [2020..2024]         → "2020-2024"
///   [2010, 2012]         → "2010·2012"
///   []                   → ""
object TimelinePosterYearLabel {
    /// 一段至少要包含几个连续年份，才会被收敛为 "A<rangeSeparator>B" 形式。
    const val minimumConsecutiveRun = 2

    fun text(
        years: Collection<Int>,
        listSeparator: String,
        rangeSeparator: String,
    ): String {
        val sorted = years.toSet().sorted()
        val first = sorted.firstOrNull() ?: return ""
        val segments = mutableListOf<String>()
        var start = first
        var end = first
        // Makes a single pass that extends the current run while each year equals end + 1 and
        // flushes the run otherwise. For example, 2010, 2011, 2013 flushes "2010-2011" on reaching
        // 2013.
        sorted.drop(1).forEach { year ->
            if (year == end + 1) {
                end = year
            } else {
                segments += formatRun(start, end, rangeSeparator)
                start = year
                end = year
            }
        }
        // The final run is never flushed inside the loop, so it is added here.
        segments += formatRun(start, end, rangeSeparator)
        return segments.joinToString(listSeparator)
    }

    /**
     * A run of length 1 prints only its year, while a longer run prints start and end.
     */
    private fun formatRun(start: Int, end: Int, rangeSeparator: String): String {
        val length = end - start + 1
        return if (length >= minimumConsecutiveRun) "$start$rangeSeparator$end" else "$start"
    }
}
