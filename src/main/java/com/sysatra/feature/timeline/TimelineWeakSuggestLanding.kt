/*
 * Locates suggested media ids in the current timeline sections: visibleIds keeps the ids already
 * present, and lazyIndexOfFirst turns the first present one into a list row index.
 */
package com.sysatra.feature.timeline

/**
 * 多图弱建议落位：最长等待 [WAIT_MS]，轮询间隔 [INTERVAL_MS]。
 */
internal object TimelineWeakSuggestLanding {
  const val WAIT_MS: Long = 8_000L
  const val INTERVAL_MS: Long = 250L

  /**
   * 按 `mediaIds` 的顺序，返回**当前已在时间线**里的 id。
   */
  fun visibleIds(
    sections: List<TimelineSection>,
    mediaIds: List<Long>,
  ): List<Long> {
    if (mediaIds.isEmpty() || sections.isEmpty()) return emptyList()
    val present =
      HashSet<Long>(sections.sumOf { it.photos.size }).apply {
        sections.forEach { s -> s.photos.forEach { add(it.id) } }
      }
    return mediaIds.filter { it in present }
  }

  /** 第一个可见 id 在列表中的行索引；标题非空的分组额外占一行。 */
  fun lazyIndexOfFirst(
    sections: List<TimelineSection>,
    mediaIds: List<Long>,
  ): Int? {
    val firstId = visibleIds(sections, mediaIds).firstOrNull() ?: return null
    var lazyIndex = 0
    // Example: a titled section with photos 5 and 6, then an untitled one with 7; id 7 lands at
    // row 3, after the title row, 5 and 6.
    sections.forEach { section ->
      if (section.title.length > 0) lazyIndex++
      section.photos.forEach { photo ->
        if (photo.id == firstId) return lazyIndex
        lazyIndex++
      }
    }
    return null
  }
}
