/*
 * Turns the first-screen split of an ID pool into a set for membership checks, so any repeated IDs
 * collapse and the split's order is lost.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 回忆录查看器时间轴：与 [MemoryTimelineFirstScreen] 同一首屏规则（含非入选照片排除），
 * 返回首屏成员 ID 集合。
 */
object MemoirTimelineViewerFirstScreen {
    fun membershipIds(
        pool: List<String>,
        preferredPrefix: List<String>,
        excludedFromFirstScreen: Set<String> = emptySet(),
    ): Set<String> = MemoryTimelineFirstScreen
        .split(pool, preferredPrefix, excludedFromFirstScreen)
        .firstScreen
        .toSet()
}
