/*
 * Trims each title, drops blanks and keeps only the first copy of each, so ["  A ", "", "A", "B"]
 * gives ["A", "B"], capped at ten.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 回忆录标题历史：按入参顺序去首尾空白、去空、去重，最多保留 [MAX_PREVIOUS_TITLES] 条。 */
object MemoirTitleDedup {
    const val MAX_PREVIOUS_TITLES = 10

    fun previousTitles(from: List<String>): List<String> =
        from.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_PREVIOUS_TITLES)
            .toList()
}
