/*
 * Turns the publish-line split into the preview grid's primary and overflow lists, and holds the
 * fixed grid spacing values in dp. split maps publishing to primary and retainedInDraft to
 * overflow, so the grid matches what the dismiss policy reports as the draft pool. The overflow
 * flag and the full-section check are derived from that split and from the channel's publish
 * count.
 */
package com.sysatra.feature.socialpublish.domain

import kotlin.collections.emptySet

/**
 * 草稿预览主区网格布局（与 [DraftPreviewPublishLine] 同一拆分结果）：
 * - 主区 3 列，固定间距
 * - 待发布部分的照片在主格展示，其余照片进入溢出区
 * - 无溢出照片时不展示溢出区
 */
object DraftPreviewPhotoGridLayout {
    const val PRIMARY_COLUMN_COUNT = 3

    const val PRIMARY_GRID_SPACING_DP = 4

    const val OVERFLOW_STRIP_SPACING_DP = 7

    const val OVERFLOW_SECTION_SPACING_DP = 8

    data class Split(
        val primaryRefs: List<String>,
        val overflowRefs: List<String>,
    )

    /**
     * [foldedRefs] 与 [pinnedDraftPoolRefs] 原样传给 [DraftPreviewPublishLine] 进行拆分。
     */
    fun split(
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Split {
        val s = DraftPreviewPublishLine.split(orderedRefs, channel, foldedRefs, pinnedDraftPoolRefs)
        /**
         * The split is built by position, so publishing must come first and retainedInDraft
         * second.
         */
        return Split(s.publishing, s.retainedInDraft)
    }

    /**
     * 是否单独展示「溢出」一排：仅当 [Split.overflowRefs] 非空时成立。
     */
    fun showsOverflowStrip(
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Boolean = split(orderedRefs, channel, foldedRefs, pinnedDraftPoolRefs).overflowRefs.isNotEmpty()

    /** 发布数量是否已达渠道的发布数；渠道无发布数时为 false。 */
    fun isPublishingSectionFull(publishingCount: Int, channel: DraftPreviewChannel): Boolean {
        // The Elvis operator returns false when the channel has no publish count, so such channels
        // never count as full.
        val target = DraftPreviewPublishLine.publishCount(channel) ?: return false
        // For example, a target of 9 is full at 9 or more publishing photos.
        return publishingCount >= target
    }
}
