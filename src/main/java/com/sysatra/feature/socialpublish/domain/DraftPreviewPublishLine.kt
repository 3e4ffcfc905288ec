/*
 * Divides an ordered list of refs into a publishing list and a draft-pool list for one channel.
 * split does the work: refs in the folded or pinned sets are held back, and the rest publish in
 * order up to the channel's count from publishCount. Each other method calls split again and reads
 * one part of its result.
 */
package com.sysatra.feature.socialpublish.domain

/** Splits ordered refs into those published on a channel and those kept in the draft pool. */
object DraftPreviewPublishLine {

    data class SummaryCounts(val publishing: Int, val draftPool: Int)

    data class Split(
        val publishing: List<String>,
        val retainedInDraft: List<String>,
    )

    /**
     * Used by split as the maximum number of refs that publish on the channel.
     */
    fun publishCount(channel: DraftPreviewChannel): Int? =
        when (channel) {
            DraftPreviewChannel.LONGFORM -> 18
            DraftPreviewChannel.WECHAT_MOMENTS -> 9
            DraftPreviewChannel.XIAOHONGSHU -> 12
            DraftPreviewChannel.DOUYIN -> 9
            DraftPreviewChannel.DIANPING -> 10
            DraftPreviewChannel.INSTAGRAM -> 36
        }

    fun split(
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Split {
        // A ref found in both sets is still held only once, because kept is filtered from
        // orderedRefs rather than built from the sets.
        val hold = foldedRefs + pinnedDraftPoolRefs
        // Both filters keep the order and duplicates of orderedRefs, so a repeated ref is counted
        // once per appearance.
        var candidates = orderedRefs.filter { it !in hold }
        val kept = orderedRefs.filter { it in hold }
        val cap = publishCount(channel) ?: candidates.size
        return when {
            // Overflow candidates are placed ahead of held refs in the draft list. For example, 20
            // refs on DOUYIN with 2 folded give 18 candidates, of which 9 publish, leaving 9 + 2 =
            // 11 retained.
            candidates.size > cap -> Split(
                publishing = candidates.take(cap),
                retainedInDraft = candidates.drop(cap) + kept,
            )
            else -> Split(publishing = candidates, retainedInDraft = kept)
        }
    }

    fun summaryCounts(
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): SummaryCounts {
        val s = split(orderedRefs, channel, foldedRefs, pinnedDraftPoolRefs)
        return SummaryCounts(s.publishing.size, s.retainedInDraft.size)
    }

    /**
     * Returns false both for a ref that publishes and for one absent from orderedRefs.
     */
    fun isRetainedInDraft(
        ref: String,
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Boolean =
        split(orderedRefs, channel, foldedRefs, pinnedDraftPoolRefs).retainedInDraft.contains(ref)

    fun publishingCount(
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Int = split(orderedRefs, channel, foldedRefs, pinnedDraftPoolRefs).publishing.size

    fun hasPhotosInDraftPool(
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Boolean =
        split(orderedRefs, channel, foldedRefs, pinnedDraftPoolRefs).retainedInDraft.isNotEmpty()
}
