package com.sysatra.feature.shared

/**
 * 自动收集候选评估结果。给调度层使用。
 *
 * 不持久化，不持有资源，纯值对象。
 */
data class EventAlbumAutoCollectScanOutcome(
    /** 真正要写入 EventAlbumEntry 的候选 */
    val candidatesToAdd: List<EventAlbumAutoCollectCandidateRecord> = emptyList(),
    /** 命中去重的候选（不写入 EventAlbumEntry） */
    val duplicatesMerged: List<EventAlbumAutoCollectCandidateRecord> = emptyList(),
    /** 调试 / 可观测用 */
    val outsideWindowCount: Int = 0,
    val noPersonMatchCount: Int = 0,
    val noDimensionMatchCount: Int = 0,
    val nonMemoryContentCount: Int = 0,
    val onlyMeCount: Int = 0,
    val rejectedByUserCount: Int = 0,
    val ignoredByUserCount: Int = 0
) {
    /**
     * Only the two lists are counted. A record whose fingerprint repeats within one scan lands in
     * neither list nor any count.
     */
    val willAddCount: Int get() = candidatesToAdd.size
    val duplicateMergedCount: Int get() = duplicatesMerged.size
}
